/*
 * Keeps named roles, each with a description and a comma-joined keyword string, plus one mapping
 * row per keyword that points back to the role's id. set inserts or updates by name, and the
 * mapping rows are always rebuilt from the stored keywords string, so the two must stay in step.
 * queryByKeyword turns keywords into role records through the mapping rows. appendDataShadow uses
 * that lookup to pick the role that best matches a question and prepends a role-play instruction
 * to the chat request.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.DataShadowMapper;
import com.calletix.model.controller.request.DataShadowRequest;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.dto.DataShadowDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.DataShadowService;
import com.calletix.service.transfer.WordService;
import com.calletix.util.SnowflakeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class DataShadowServiceImpl implements DataShadowService {

    private static final Logger log = LoggerFactory.getLogger(DataShadowServiceImpl.class);

    @Resource(name = "dataShadowExecutor")
    private Executor dataShadowExecutor;

    @Autowired
    private DataShadowMapper dataShadowMapper;
    @Autowired
    private WordService wordService;

    /**
     * Rollback on any Exception means a failed mapping insert in extractKeyword also undoes the
     * role row written before it. A null request is ignored, and a blank name is rejected.
     * StringUtils.length counts a null description as 0, so null passes the 300-character check.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void set(DataShadowRequest request) {
        if (null == request) {
            return;
        }
        if (StringUtils.isBlank(request.getName())) {
            throw new DefaultException("角色名称不可为空");
        }
        if (StringUtils.length(request.getDescription()) > 300) {
            throw new DefaultException("角色描述最多300字符哦");
        }
        // The name is the upsert key: a role already stored under this name is updated in place,
        // and its name never changes.
        DataShadowDTO dataShadow = dataShadowMapper.queryByName(request.getName());
        if (null == dataShadow) {
            save(request);
        } else {
            update(request, dataShadow);
        }
    }

    private void save(DataShadowRequest request) {
        DataShadowDTO dataShadow = new DataShadowDTO();
        dataShadow.setId(SnowflakeUtils.nextId());
        dataShadow.setName(request.getName());
        dataShadow.setDescription(request.getDescription());
        // The name always goes first in the keyword list, so a search by the bare name finds the
        // role through its mapping rows.
        dataShadow.setKeywords(request.getName() + "," + wordService.extract(request.getDescription()));
        boolean result = dataShadowMapper.save(List.of(dataShadow)) > 0;
        log.info("[数字缩影] request={}, dataShadow={}, 数字缩影入库: {}", request, dataShadow, result);
        if (!result) {
            throw new DefaultException("数字缩影添加失败");
        }
        // Runs only after the role row is saved, because each mapping row stores that row's id.
        extractKeyword(dataShadow);
        log.info("[数字缩影] dataShadow={}, 提取关键词", dataShadow);
    }

    private void update(DataShadowRequest request, DataShadowDTO dataShadow) {
        DataShadowDTO updateDataShadow = new DataShadowDTO();
        // Only id, description and keywords are set, so the update touches those columns and
        // leaves the name alone.
        updateDataShadow.setId(dataShadow.getId());
        updateDataShadow.setDescription(request.getDescription());
        // The mapping rows are rebuilt only when the new description is non-blank and differs
        // enough from the old one. Only then do the stored keywords change, so they always name
        // the mapping rows that a later rebuild deletes.
        boolean updateKeyword = isUpdateKeyword(request.getDescription(), dataShadow.getDescription());
        updateDataShadow.setKeywords(updateKeyword
                ? dataShadow.getName() + "," + wordService.extract(request.getDescription()) : dataShadow.getKeywords());
        boolean result = dataShadowMapper.update(updateDataShadow) > 0;
        log.info("[数字缩影] request={}, 数字缩影更新: {}", request, result);
        if (!updateKeyword) {
            return;
        }
        // Deletes by the old keyword list, before the new list is written. A keyword left out of
        // this loop would keep a stale mapping row pointing at this role.
        for (String keyword : dataShadow.getKeywords().split(",")) {
            result = dataShadowMapper.deleteMapping(keyword, dataShadow.getId()) > 0;
            log.info("[数字缩影] dataShadow={}, keyword={}, 删除当前关键词-数字缩影认知: {}", dataShadow, keyword, result);
        }
        updateDataShadow.setName(dataShadow.getName());
        extractKeyword(updateDataShadow);
        log.info("[数字缩影] dataShadow={}, updateDataShadow={}, 更新关键词", dataShadow, updateDataShadow);
    }

    /**
     * Decides whether the keywords are re-extracted. A blank new text keeps the old keywords, and
     * a blank old text always triggers a rebuild. Otherwise the rebuild happens below 0.67
     * similarity: for example, 0.5 rebuilds, while 0.8 keeps the old keywords.
     */
    private boolean isUpdateKeyword(String requestContent, String oriContent) {
        if (StringUtils.isBlank(requestContent)) {
            return false;
        }
        if (StringUtils.isBlank(oriContent)) {
            return true;
        }
        double rate = wordService.calculateStringSimilarity(requestContent, oriContent);
        log.info("[数字缩影] requestContent={}, oriContent={}, 相似率: {}", requestContent, oriContent, rate);
        return rate < 0.67;
    }

    private void extractKeyword(DataShadowDTO dataShadow) {
        // Each comma-separated piece becomes its own row with a fresh snowflake id, so a repeated
        // piece gets more than one row. The first failed insert throws and stops the loop.
        for (String keyword : dataShadow.getKeywords().split(",")) {
            Map<String, Object> mapping = new HashMap<>();
            mapping.put("id", SnowflakeUtils.nextId());
            mapping.put("keyword", keyword);
            mapping.put("dataShadowId", dataShadow.getId());
            boolean result = dataShadowMapper.saveMapping(mapping) > 0;
            log.info("[数字缩影] mapping={}, 关键词-数字缩影关系入库: {}", mapping, result);
            if (!result) {
                throw new DefaultException("关键词-数字缩影关系入库失败");
            }
        }
    }

    @Override
    public String queryDescription(String name) {
        // A blank name and an unknown name both return an empty string rather than null.
        if (StringUtils.isBlank(name)) {
            return "";
        }
        DataShadowDTO dataShadow = dataShadowMapper.queryByName(name);
        if (null == dataShadow) {
            return "";
        }
        return dataShadow.getDescription();
    }

    @Override
    public List<DataShadowDTO> queryByKeyword(List<String> keywordList) {
        // The set keeps each role once, even when several keywords map to it. Blank keywords are
        // skipped, and iteration order follows the HashSet.
        Set<Long> idSet = new HashSet<>();
        for (String keyword : keywordList) {
            if (StringUtils.isBlank(keyword)) {
                continue;
            }
            idSet.addAll(dataShadowMapper.queryByKeyword(keyword));
        }
        if (CollectionUtils.isEmpty(idSet)) {
            return Collections.emptyList();
        }
        List<DataShadowDTO> resultList = new ArrayList<>();
        for (Long id : idSet) {
            // queryById may return null here, and appendDataShadow skips null entries.
            resultList.add(dataShadowMapper.queryById(id));
        }
        return resultList;
    }

    @Override
    public boolean appendDataShadow(List<String> questionKeywordList, OpenAIChatRequest chatRequest) {
        if (CollectionUtils.isEmpty(questionKeywordList) || null == chatRequest) {
            return false;
        }
        List<DataShadowDTO> dataShadowList = queryByKeyword(questionKeywordList);
        if (CollectionUtils.isEmpty(dataShadowList)) {
            return false;
        }
        // The whole question keyword list is matched as one joined string. A role whose keywords
        // contain that string verbatim is kept without scoring.
        String questionKeywords = StringUtils.join(questionKeywordList, ",");
        List<DataShadowDTO> useList = new ArrayList<>();
        // The threshold starts at 0.33 and then tracks the best score seen so far. Scores 0.5,
        // 0.5, 0.4 give a list of two roles at 0.5; the 0.4 role is dropped. A later higher score
        // clears the list, including roles kept by the verbatim match.
        double useRate = 0.33;
        for (DataShadowDTO dataShadow : dataShadowList) {
            if (null == dataShadow) {
                continue;
            }
            if (dataShadow.getKeywords().contains(questionKeywords)) {
                useList.add(dataShadow);
                continue;
            }
            double rate = wordService.calculateStringSimilarity(questionKeywords, dataShadow.getKeywords());
            log.info("[数字缩影] questionKeywords={}, dataShadow.getKeywords={}, chatRequest={}, "
                            + "useRate={}, rate={}, 计算编辑距离, 匹配数字缩影",
                    questionKeywords, dataShadow.getKeywords(), chatRequest, useRate, rate);
            if (rate > useRate) {
                useList.clear();
                useList.add(dataShadow);
                useRate = rate;
            } else if (rate == useRate) {
                useList.add(dataShadow);
            }
        }
        log.info("[数字缩影] questionKeywords={}, chatRequest={}, "
                        + "useRate={}, useSize={}, 计算编辑距离, 匹配数字缩影",
                questionKeywords, chatRequest, useRate, useList.size());
        if (CollectionUtils.isEmpty(useList)) {
            return false;
        }
        // Math.random is in [0,1) and the cast truncates, so with three candidates rnd is 0, 1 or
        // 2 and each is equally likely.
        int rnd = (int) (Math.random() * useList.size());
        DataShadowDTO use = useList.get(rnd);
        String content = String.format("现在我希望你是“%s，%s”\n\nHey AI Assistant，作为%s，你觉得",
                use.getName(), use.getDescription(), use.getName());
        // The role instruction is placed before the existing question content. The method returns
        // true only when a role was actually prepended.
        chatRequest.leftPad(content);
        log.info("[数字缩影] questionKeywords={}, chatRequest={}, "
                        + "useRate={}, useSize={}, rnd={}, 提问追加数字缩影",
                questionKeywords, chatRequest, useRate, useList.size(), rnd);
        return true;
    }

    /**
     * Prints whether a sample keyword string contains a sample question verbatim, then prints both
     * strings and their similarity score, for checking the thresholds used above.
     */
    public static void main(String[] args) {
        WordService s = new WordService();
        String name = "李白";
        String keywords = name + ",》《,”。,青莲居士,将进酒,诗仙,西成纪,当涂县,早发,酒中,”，";
        String question = "李白";
        double useRate = 0.33;
        useRate = s.calculateStringSimilarity(question, keywords);
        if (keywords.contains(question)) {
            System.out.println("全匹配");
        }
        System.out.println(question);
        System.out.println(keywords);
        System.out.println(useRate);

    }

}
