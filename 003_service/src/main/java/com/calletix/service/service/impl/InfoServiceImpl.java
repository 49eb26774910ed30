/*
 * Serves randomly picked copy texts (chat or draw point prompts, tips, share content and share
 * images) from weighted pools, and builds share text from a user's chat content. init runs once
 * after injection and fills five static maps whose keys are consecutive slot indices. The getters
 * draw a uniform random index below a map's size, so heavier entries come up more often. These
 * maps are filled only in init and read afterwards. getChatShare falls back to getShare when the
 * chat content cannot be found.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.mapper.CopyInfoMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.CopyInfoDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.enums.ChatTypeEnum;
import com.calletix.service.service.InfoService;
import com.calletix.service.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InfoServiceImpl implements InfoService {

    private static final Logger log = LoggerFactory.getLogger(InfoServiceImpl.class);

    /**
     * Maps slot index to entry for the chat pool. Keys run from 0 up to the total weight minus one
     * with no gaps, which the random draw below size() relies on.
     */
    private static final Map<Integer, CopyInfoDTO> POINT_CHAT_MAP = new HashMap<>();

    private static final Map<Integer, CopyInfoDTO> POINT_DRAW_MAP = new HashMap<>();

    private static final Map<Integer, CopyInfoDTO> TIPS_MAP = new HashMap<>();

    private static final Map<Integer, CopyInfoDTO> SHARE_CONTENT_MAP = new HashMap<>();

    private static final Map<Integer, CopyInfoDTO> SHARE_IMAGE_MAP = new HashMap<>();

    @Autowired
    private CopyInfoMapper copyInfoMapper;

    @Autowired
    private ChatContentMapper chatContentMapper;

    @Autowired
    private UserService userService;

    /**
     * Each entry occupies as many consecutive slots as its weight, so a uniform
     * random slot gives a weighted pick.
     */
    @PostConstruct
    public void init() {
        List<CopyInfoDTO> copyInfoList = copyInfoMapper.queryPointListByChat();
        // currWeight is the first free slot. For example, weights 2 and 3 give slots 0-1 to the
        // first entry and 2-4 to the second, for a size of 5.
        int currWeight = 0;
        for (CopyInfoDTO copyInfo : copyInfoList) {
            if (null == copyInfo) {
                continue;
            }
            // A weight of zero adds no slots, so that entry can never be picked.
            for (int weight = 0; weight < copyInfo.getWeight(); weight++) {
                POINT_CHAT_MAP.put(currWeight + weight, copyInfo);
            }
            currWeight += copyInfo.getWeight();
        }
        copyInfoList = copyInfoMapper.queryPointListByDraw();
        currWeight = 0;
        for (CopyInfoDTO copyInfo : copyInfoList) {
            if (null == copyInfo) {
                continue;
            }
            for (int weight = 0; weight < copyInfo.getWeight(); weight++) {
                POINT_DRAW_MAP.put(currWeight + weight, copyInfo);
            }
            currWeight += copyInfo.getWeight();
        }
        copyInfoList = copyInfoMapper.queryListByTips();
        currWeight = 0;
        for (CopyInfoDTO copyInfo : copyInfoList) {
            if (null == copyInfo) {
                continue;
            }
            for (int weight = 0; weight < copyInfo.getWeight(); weight++) {
                TIPS_MAP.put(currWeight + weight, copyInfo);
            }
            currWeight += copyInfo.getWeight();
        }
        copyInfoList = copyInfoMapper.queryListByShare();
        currWeight = 0;
        for (CopyInfoDTO copyInfo : copyInfoList) {
            if (null == copyInfo) {
                continue;
            }
            for (int weight = 0; weight < copyInfo.getWeight(); weight++) {
                SHARE_CONTENT_MAP.put(currWeight + weight, copyInfo);
            }
            currWeight += copyInfo.getWeight();
        }
        // Walks the same share list again but skips entries with a blank image URL, so only
        // entries holding an image can supply one. Slots restart at 0 so this map is dense too.
        currWeight = 0;
        for (CopyInfoDTO copyInfo : copyInfoList) {
            if (null == copyInfo || StringUtils.isBlank(copyInfo.getImageUrl())) {
                continue;
            }
            for (int weight = 0; weight < copyInfo.getWeight(); weight++) {
                SHARE_IMAGE_MAP.put(currWeight + weight, copyInfo);
            }
            currWeight += copyInfo.getWeight();
        }
    }

    @Override
    public CopyInfoDTO getPoint(int type) {
        // Any type other than the chat value is served from the draw pool.
        if (ChatTypeEnum.CHAT.getValue() == type) {
            // Math.random() lies in [0,1), so rnd runs from 0 to size minus one; size 5 gives 0 to
            // 4. An empty pool gives size 0 and rnd 0, and get then returns null.
            int rnd = (int) (Math.random() * POINT_CHAT_MAP.size());
            return POINT_CHAT_MAP.get(rnd);
        }
        int rnd = (int) (Math.random() * POINT_DRAW_MAP.size());
        return POINT_DRAW_MAP.get(rnd);
    }

    @Override
    public CopyInfoDTO getTips() {
        int rnd = (int) (Math.random() * TIPS_MAP.size());
        return TIPS_MAP.get(rnd);
    }

    @Override
    public CopyInfoDTO getShare() {
        int rnd = (int) (Math.random() * SHARE_CONTENT_MAP.size());
        // A copy is returned, so the cached entries keep their own images.
        CopyInfoDTO content = new CopyInfoDTO();
        BeanUtils.copyProperties(SHARE_CONTENT_MAP.get(rnd), content);
        // The image is drawn independently of the content, so it may come from a different entry.
        // With no entry holding an image, the content keeps its own.
        rnd = (int) (Math.random() * SHARE_IMAGE_MAP.size());
        CopyInfoDTO image = SHARE_IMAGE_MAP.get(rnd);
        if (null != image) {
            content.setImageUrl(image.getImageUrl());
        }
        return content;
    }

    @Override
    public CopyInfoDTO getChatShare(String openId, long chatId, long chatContentId) {
        // The user's id scopes both content lookups to that user's records.
        UserDTO user = userService.getUserInfo(openId);
        ChatContentDTO chatContent = chatContentMapper.queryById(user.getId(), chatId, chatContentId);
        if (null == chatContent) {
            return this.getShare();
        }
        // When the entry refers to another one through getQuestionId, that entry from the same
        // chat and user is shared instead.
        if (null != chatContent.getQuestionId()) {
            chatContent = chatContentMapper.queryById(user.getId(), chatId, chatContent.getQuestionId());
        }
        // A referenced entry that is not found also falls back to a random share.
        if (null == chatContent) {
            return this.getShare();
        }
        // Only the content text is set; every other field, the image URL included, stays unset.
        CopyInfoDTO content = new CopyInfoDTO();
        content.setContent(chatContent.getContent());
        return content;
    }
}
