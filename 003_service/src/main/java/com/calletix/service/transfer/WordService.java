package com.calletix.service.transfer;

import com.hankcs.hanlp.HanLP;

import org.springframework.stereotype.Component;

/**
 * 关键词提取（HanLP，离线）与文本相似度
 */
@Component
public class WordService {

    /**
     * The ten top keywords, comma-joined.
     */
    public String extract(String content) {
        return extract(content, 10);
    }

    /**
     * The top size keywords of content, comma-joined; blank content gives "".
     */
    public String extract(String content, int size) {
        if (null == content || content.isBlank()) {
            return "";
        }
        return String.join(",", HanLP.extractKeyword(content, size));
    }

    /**
     * 1 minus the edit distance over the longer length: 1 for equal texts, 0 for texts with nothing
     * in common or a blank one.
     */
    public double calculateStringSimilarity(String first, String second) {
        if (null == first || null == second || first.isEmpty() || second.isEmpty()) {
            return 0;
        }
        int[] previous = new int[second.length() + 1];
        int[] current = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= first.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 1 - (double) previous[second.length()] / Math.max(first.length(), second.length());
    }
}
