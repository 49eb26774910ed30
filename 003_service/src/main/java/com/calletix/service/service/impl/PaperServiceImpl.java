/*
 * Keeps each paper's row in step with its life cycle. save creates the row in the OUTLINE and
 * UNPAID states. pay charges the user and moves the row to WRITING and PAID in a single
 * transaction. complete builds and uploads the .docx before marking the row COMPLETED, and cancel
 * only changes the status. Each later step writes a new PaperDTO that carries the paper id, the
 * user id and only the fields being changed.
 */
package com.calletix.service.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.enums.PaperPayStatusEnum;
import com.calletix.model.enums.PaperStatusEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.chat.impl.paper.PaperViewChatPointService;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.PaperService;
import com.calletix.service.transfer.FileService;
import com.calletix.util.GuidUtil;
import com.calletix.util.SnowflakeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaperServiceImpl implements PaperService {

    private static final Logger log = LoggerFactory.getLogger(PaperServiceImpl.class);

    /**
     * In hundredths of a yuan, as ViewChatPointService.generateOutline tells the user: 9.9 yuan, or
     * 5.9 for a user with no paid paper yet.
     */
    private static final long PRICE = 990L;
    private static final long FIRST_PRICE = 590L;

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private AccountService accountService;
    @Autowired
    private FileService fileService;
    @Autowired
    private PaperViewChatPointService paperViewChatPointService;

    @Override
    public PaperDTO save(long userId, String title, String content) {
        PaperDTO paper = new PaperDTO();
        paper.setId(SnowflakeUtils.nextId());
        paper.setUserId(userId);
        paper.setTitle(title);
        paper.setOutline(content);
        paper.setStatus(PaperStatusEnum.OUTLINE.getValue());
        paper.setPayStatus(PaperPayStatusEnum.UNPAID.getValue());
        // The mapper returns the number of rows inserted, so zero or less means nothing was
        // stored; throwing here means no caller ever receives a paper that has no row.
        if (paperMapper.save(paper) <= 0) {
            throw new DefaultException("论文入库失败");
        }
        return paper;
    }

    /**
     * Puts the text that 查看:标题 shows into a .docx, one paragraph a line, uploads it under
     * paper/ and stores its file name.
     */
    @Override
    public boolean write(PaperDTO paper) {
        // This is the name the user sees and the object name in paper/. The 32-hex UUID keeps two
        // papers with the same title from overwriting each other.
        String fileName = paper.getTitle() + "_" + GuidUtil.getUUID() + ".docx";
        // The local temp path uses an unrelated random name, so the title never becomes part of a
        // local file path.
        File file = new File(FileService.FOLDER_LOCAL_TEMP + fileService.randomFileName(".docx"));
        // Try-with-resources closes the stream and the document before the upload below reads the
        // file.
        try (XWPFDocument document = new XWPFDocument(); OutputStream output = new FileOutputStream(file)) {
            // Java's split drops trailing empty strings, so "a\n\nb\n" gives three paragraphs:
            // "a", an empty one, and "b".
            for (String line : paperViewChatPointService.generateComplete(paper).split("\n")) {
                document.createParagraph().createRun().setText(line);
            }
            document.write(output);
        } catch (Exception e) {
            log.error("[论文] paper={}, 论文文件生成失败: {}", paper.getTitle(), e.getMessage(), e);
            // If generation fails, the half-written temp file is removed and the exception is
            // rethrown. Nothing is uploaded and no file name is stored.
            file.delete();
            throw new DefaultException(e.getMessage());
        }
        try {
            fileService.uploadAliyunOSS(file, "paper/", fileName);
        } finally {
            file.delete();
        }
        PaperDTO update = new PaperDTO();
        update.setId(paper.getId());
        update.setUserId(paper.getUserId());
        update.setFileName(fileName);
        return paperMapper.update(update) > 0;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean pay(long userId, long paperId) {
        // A user whose paid-paper count is zero pays FIRST_PRICE (590, i.e. 5.9 yuan); from the
        // next paper on the price is 990.
        long price = paperMapper.queryByPayCount(userId) <= 0 ? FIRST_PRICE : PRICE;
        // The balance is checked before any charge is made. Code "501" is the same code the chat
        // flow uses for an insufficient balance.
        if (accountService.isArrears(userId, price)) {
            throw new DefaultException("501", "余额不足");
        }
        // The consumption record carries {"info":"论文","paper":paperId} so the charge can be traced
        // back to this paper.
        JSONObject explain = new JSONObject();
        explain.put("info", "论文");
        explain.put("paper", paperId);
        accountService.consumption(userId, price, explain.toJSONString());
        // Both statuses change in one update, and an exception from it rolls back the consumption
        // above.
        return update(userId, paperId, PaperStatusEnum.WRITING, PaperPayStatusEnum.PAID);
    }

    @Override
    public boolean complete(long userId, long paperId) {
        // The file is written first, so a failure to generate or upload it throws before the
        // status becomes COMPLETED.
        write(paperMapper.queryById(paperId));
        return update(userId, paperId, PaperStatusEnum.COMPLETED, null);
    }

    @Override
    public boolean cancel(long userId, long paperId) {
        return update(userId, paperId, PaperStatusEnum.CANCELED, null);
    }

    /**
     * A null payStatus is left unset on the update object, so complete and cancel change only the
     * status.
     */
    private boolean update(long userId, long paperId, PaperStatusEnum status, PaperPayStatusEnum payStatus) {
        PaperDTO update = new PaperDTO();
        update.setId(paperId);
        update.setUserId(userId);
        update.setStatus(status.getValue());
        if (null != payStatus) {
            update.setPayStatus(payStatus.getValue());
        }
        return paperMapper.update(update) > 0;
    }
}
