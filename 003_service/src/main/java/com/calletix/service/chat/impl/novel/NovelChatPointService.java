package com.calletix.service.chat.impl.novel;

import com.calletix.dal.mapper.NovelMapper;
import com.calletix.dal.mapper.NovelSceneMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.NovelDTO;
import com.calletix.model.dto.NovelSceneDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.chat.ChatPointContent;
import com.calletix.service.transfer.FileService;
import com.calletix.util.GuidUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NovelChatPointService extends AbstractChatPointService {

    @Autowired
    private NovelMapper novelMapper;

    @Autowired
    private NovelSceneMapper novelSceneMapper;

    @Autowired
    private NovelViewChatPointService novelViewChatPointService;

    @Autowired
    private FileService fileService;

    @Override
    public String getPoint() {
        return "小说";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        // Full-width colons become ASCII ones, so "小说：标题" and "小说:标题" split the same way.
        content = content.replaceAll("：", ":");

        // 查询小说
        String title = null;
        // Only the second colon-separated part is the title; text after a further colon is
        // dropped. For example, "小说:A:B" gives the title "A".
        if (content.split(":").length >= 2) {
            title = content.split(":")[1].trim();
        }
        // A missing or blank title falls back to the novel list view instead of creating anything.
        if (StringUtils.isBlank(title)) {
            return novelViewChatPointService.chat(user, userSetting, chat, "查看小说");
        }
        // The lookup is per user, so different users may own novels with the same title.
        NovelDTO novel = novelMapper.queryByTitle(user.getId(), title);

        // 已存在，则直接查看
        if (null != novel)
        {
            String viewContent = "查看小说:" + title;
            return novelViewChatPointService.chat(user, userSetting, chat, viewContent);
        }

        // 未存在，构建情节生成请求
        String questionContent = String.format(ChatPointContent.ANSWER_1006, title, title, title, title, title, title,
                title, title, title, title, title, title, title, title, title, title, title);
        // The question keeps the user's original text, while the formatted prompt becomes the
        // answer content.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, null);
        return super.createAnswer(userSetting, question, questionContent);
    }

    /**
     * Builds a .docx from the novel's scenes, writes it to the temp directory, uploads it under
     * "novel/" and returns the file name. A null novel returns null.
     */
    public String uploadWord(NovelDTO novel) {
        if (null == novel) {
            return null;
        }
        List<NovelSceneDTO> novelSceneList = novelSceneMapper.queryByNovel(novel.getUserId(), novel.getId());
        // 创建 Word 文档
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph paragraph;
        XWPFRun run;

        // 创建 新建 Word 文档空行，并设置居中
        paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);

        // 创建 WordRun 标题
        run = paragraph.createRun();
        run.setText(novel.getTitle());
        run.setFontFamily("微软雅黑");
        run.setFontSize(18);

        // 创建 新建 Word 文档空行
        paragraph = document.createParagraph();

        // 创建 新建 Word 文档空行，并设置居中
        paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);

        // 创建 WordRun 类型
        run = paragraph.createRun();
        run.setText(novel.getType());
        run.setFontFamily("微软雅黑");
        run.setFontSize(10);

        // 创建 新建 Word 文档空行
        paragraph = document.createParagraph();

        // 添加小说章节
        for (NovelSceneDTO novelScene : novelSceneList) {
            // Null or blank scenes are skipped, so they leave no empty paragraphs behind.
            if (null == novelScene || StringUtils.isBlank(novelScene.getContent())) {
                continue;
            }
            paragraph = document.createParagraph();
            paragraph.setAlignment(ParagraphAlignment.LEFT);
            // POI takes this indent in twips (1/20 pt): 400 is 20 pt, two characters of the 10 pt
            // text below.
            paragraph.setIndentationFirstLine(400);

            // 创建 WordRun 内容
            run = paragraph.createRun();
            run.setText(novelScene.getContent());
            run.setFontFamily("宋体");
            run.setFontSize(10);

            // 创建 新建 Word 文档空行
            paragraph = document.createParagraph();
        }

        String fileName = novel.getFileName();
        // A stored file name is reused, so re-exports upload under the same name. Only a novel
        // without one gets a new name, which is saved back.
        boolean newFileName = StringUtils.isBlank(fileName);
        if (newFileName) {
            // The UUID keeps the files of same-titled novels apart.
            fileName = novel.getTitle() + "_" + GuidUtil.getUUID() + ".docx";
        }
        // The name is checked before the database update, so a name that resolves outside the temp
        // directory is never stored. The local file gets a random name, so a title holding '/' or
        // too long for a file name still writes.
        checkTempFileName(fileName);
        File file = new File(FileService.FOLDER_LOCAL_TEMP + fileService.randomFileName(".docx"));
        if (newFileName) {
            NovelDTO updateNovel = new NovelDTO();
            updateNovel.setId(novel.getId());
            updateNovel.setUserId(novel.getUserId());
            updateNovel.setFileName(fileName);
            novelMapper.update(updateNovel);
        }

        try {
            // 创建 新建 Word 文档空行，并设置居中
            paragraph = document.createParagraph();
            paragraph.setAlignment(ParagraphAlignment.CENTER);

            // 创建 WordRun 图片
            run = paragraph.createRun();

            // 添加图片
            FileInputStream imageStream = new FileInputStream(FileService.MINI);
            // Units.toEMU(150) turns 150 points into 150 × 12700 = 1,905,000 EMU, so each image is
            // 150 pt square.
            run.addPicture(imageStream, Document.PICTURE_TYPE_PNG, FileService.MINI.getName(), Units.toEMU(150), Units.toEMU(150));
            imageStream.close();

            // 创建 WordRun 间隔
            run = paragraph.createRun();

            // 设置图片间隔
            run.setText("\t\t");
            run.setFontFamily("黑体");
            run.setFontSize(16);

            // 创建 WordRun 图片
            run = paragraph.createRun();

            // 添加图片
            imageStream = new FileInputStream(FileService.MANAGER);
            run.addPicture(imageStream, Document.PICTURE_TYPE_PNG, FileService.MANAGER.getName(), Units.toEMU(150), Units.toEMU(150));
            imageStream.close();

            // 保存文档到本地
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.write(out);
            }

            // 上传至 OSS
            fileService.uploadAliyunOSS(file, "novel/", fileName);
            return fileName;
        } catch (Exception e) {
            log.error("[{}] 文件上传OSS失败, {}", getPoint(), e.getMessage(), e);
            // Any failure, including reading an image, surfaces as DefaultException carrying only
            // the message.
            throw new DefaultException(e.getMessage());
        } finally {
            // 删除本地文件
            file.delete();
        }
    }

    /**
     * Resolves the stored name inside /data/app/temp/ to check it. It rejects names such as "../x"
     * that normalise outside that directory, and names like "." that resolve to the directory itself.
     */
    private void checkTempFileName(String fileName) {
        Path base = Paths.get(FileService.FOLDER_LOCAL_TEMP).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new DefaultException("小说文件名无效");
        }
    }
}
