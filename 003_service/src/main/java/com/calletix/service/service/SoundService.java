package com.calletix.service.service;

import java.io.FileInputStream;

/**
 * Takes the audio as an open file stream plus an appId and returns a String.
 */
public interface SoundService {

    /* 语音听写 */
    String soundDictation(String appId, FileInputStream fileInputStream);
}
