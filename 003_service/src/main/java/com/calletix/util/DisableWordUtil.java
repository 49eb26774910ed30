/*
 * Loads the word list once, when the class is first used. containsDisable reports whether any
 * listed word appears in the text, and filter returns the text with every listed word masked.
 */
package com.calletix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 屏蔽词：词表为 classpath 下的 disable-words.txt，每行一个词
 */
public class DisableWordUtil {

    /**
     * If the list cannot be read, class initialisation fails and every later use of the class
     * fails with it.
     */
    private static final List<String> WORDS = load();

    private static List<String> load() {
        InputStream input = DisableWordUtil.class.getResourceAsStream("/disable-words.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Lines are trimmed and blank lines dropped; duplicate words are kept.
            return reader.lines().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException("屏蔽词加载失败", e);
        }
    }

    public static boolean containsDisable(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        // Matching is plain, case-sensitive substring search, and one hit is enough.
        return WORDS.stream().anyMatch(content::contains);
    }

    /**
     * Masks every listed word with as many "*" as it has characters.
     */
    public static String filter(String content) {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        for (String word : WORDS) {
            // Words are replaced in list order. With the words "abc" then "ab", "xabcy" becomes
            // "x***y". Length counts UTF-16 chars.
            content = content.replace(word, StringUtils.repeat("*", word.length()));
        }
        return content;
    }
}
