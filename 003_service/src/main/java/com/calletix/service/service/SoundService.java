package com.calletix.service.service;

import java.io.FileInputStream;

/**
 * Takes the user's openId and the audio as an open file stream, and returns the text.
 */
public interface SoundService {

    /* 语音听写 */
    String soundDictation(String openId, FileInputStream fileInputStream);
}
