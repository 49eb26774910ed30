/*
 * Covers three services around the chat. FileService stores, compresses, downloads and converts
 * files against the object store stub. InfoService draws copy texts by weight from what init
 * loads, and SoundService sends audio to the dictation stub and charges for it. Each test builds
 * its own data: images written with ImageIO, copy rows saved through CopyInfoMapper, or a
 * temporary PCM file. It reads the results back through the same services or through the mappers.
 */
package com.calletix.service.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calletix.dal.mapper.BillMapper;
import com.calletix.dal.mapper.CopyInfoMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.CopyInfoDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.service.impl.InfoServiceImpl;
import com.calletix.service.transfer.FileService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

class FileInfoSoundTest extends ServiceTestBase {

    @Autowired
    private FileService fileService;
    @Autowired
    private InfoService infoService;
    @Autowired
    private CopyInfoMapper copyInfoMapper;
    @Autowired
    private SoundService soundService;
    @Autowired
    private BillMapper billMapper;

    @Test
    void fileServiceCompressesStoredImagesAndConvertsUploads() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 640 by 320 image comes back as a 256 by 256 thumbnail, so the 2:1 proportions of the
        // source are not kept.
        ImageIO.write(new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB), "png", png);
        fileService.uploadAliyunOSS(new ByteArrayInputStream(png.toByteArray()), "share/original/", "wide.png");
        fileService.imageCompressionAliyunOSS("wide.png", "share/original/", "share/thumbnail/");
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        fileService.downloadAliyunOSS(thumbnail, "share/thumbnail/", "wide.png");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail.toByteArray()));
        assertEquals(List.of(256, 256), List.of(image.getWidth(), image.getHeight()));

        // download fetches by full URL, here a path on the stub store, and returns exactly the
        // uploaded bytes. A missing key makes downloadAliyunOSS throw DefaultException.
        String url = "http://127.0.0.1:" + STUBS.objectStore.getAddress().getPort() + "/chatgpt008/share/original/wide.png";
        try (InputStream download = fileService.download(url)) {
            assertArrayEquals(png.toByteArray(), download.readAllBytes());
        }
        assertThrows(DefaultException.class, () -> fileService.downloadAliyunOSS(new ByteArrayOutputStream(), "share/", "missing.png"));

        // The standalone main reads share/thumbnail/1.png from the endpoint given as a system property.
        fileService.uploadAliyunOSS(new ByteArrayInputStream(png.toByteArray()), FileService.FOLDER_SHARE_THUMBNAIL, "1.png");
        // The endpoint property is cleared in finally so that later tests do not inherit it.
        System.setProperty("oss.endpoint", "http://127.0.0.1:" + STUBS.objectStore.getAddress().getPort());
        try {
            FileService.main(new String[0]);
        } finally {
            System.clearProperty("oss.endpoint");
        }

        // The upload's name carries ../, yet conversion returns its bytes unchanged and leaves no
        // voice.pcm in the local convert folder.
        try (FileInputStream converted = fileService.convertUploadFile(new MockMultipartFile("file", "../voice.pcm", null, new byte[]{1, 2, 3}))) {
            assertArrayEquals(new byte[]{1, 2, 3}, converted.readAllBytes());
        }
        assertTrue(!new File(FileService.FOLDER_LOCAL_TEMP_CONVERT + "voice.pcm").exists());
    }

    private static CopyInfoDTO copy(int type, String content, String imageUrl, int weight) {
        CopyInfoDTO copy = new CopyInfoDTO();
        copy.setType(type);
        copy.setContent(content);
        copy.setImageUrl(imageUrl);
        copy.setWeight(weight);
        return copy;
    }

    @Test
    void infoTextsAreDrawnByWeight() throws Exception {
        // Types 0 and 1 feed getPoint, type 2 getTips and type 3 getShare. Type 0 has a weight-2
        // and a weight-0 text, and the weight-0 text never comes up in 30 draws.
        copyInfoMapper.save(List.of(copy(0, "聊天轮数", null, 2), copy(0, "从不", null, 0), copy(1, "绘画轮数", null, 1),
                copy(2, "提示", null, 1), copy(3, "分享文案", null, 3), copy(3, "配图文案", "share/1.png", 1)));
        infoService.init();
        for (int i = 0; i < 30; i++) {
            assertEquals("聊天轮数", infoService.getPoint(0).getContent());
        }
        assertEquals("绘画轮数", infoService.getPoint(1).getContent());
        assertEquals("提示", infoService.getTips().getContent());
        // Either share text may be drawn, but the image comes from the only row that has one, so
        // even the plain text gets share/1.png.
        CopyInfoDTO share = infoService.getShare();
        assertTrue(List.of("分享文案", "配图文案").contains(share.getContent()));
        assertEquals("share/1.png", share.getImageUrl());

        // Draws leave the cached entries as they were, so both images keep being drawn.
        copyInfoMapper.save(List.of(copy(3, "另一配图", "share/2.png", 1)));
        infoService.init();
        Set<String> images = new HashSet<>();
        // Only draws from the hundredth on are collected, so seeing both images then shows that
        // earlier draws did not use either entry up.
        for (int i = 0; i < 200; i++) {
            String imageUrl = infoService.getShare().getImageUrl();
            if (i >= 100) {
                images.add(imageUrl);
            }
        }
        assertEquals(Set.of("share/1.png", "share/2.png"), images);
        // With no image to draw, a share is still given.
        Map<?, ?> imageMap = (Map<?, ?>) ReflectionTestUtils.getField(InfoServiceImpl.class, "SHARE_IMAGE_MAP");
        // Emptying the cached image map by reflection leaves no image to draw, yet getShare still
        // returns one of the three texts. init refills the map afterwards.
        imageMap.clear();
        assertTrue(List.of("分享文案", "配图文案", "另一配图").contains(infoService.getShare().getContent()));
        infoService.init();

        String openId = newUser(0);
        ChatContentResp letter = chatChatService.chat(openId, null, "至用户的一封信");
        // For a chat content, getChatShare returns the letter text itself and no image.
        CopyInfoDTO chatShare = infoService.getChatShare(openId, Long.parseLong(letter.getChatId()), Long.parseLong(letter.getChatContentId()));
        assertEquals("至用户的一封信", chatShare.getContent());
        assertNull(chatShare.getImageUrl());
    }

    @Test
    void dictationReturnsTheServicesTextAndChargesOne() throws Exception {
        File audio = Files.createTempFile("voice", ".pcm").toFile();
        // Three thousand zero bytes are sent; the stub's reply reports that byte count. The
        // balance of 1 drops to 0, and the bill at index 1 reads 语音识别.
        Files.write(audio.toPath(), new byte[3000]);
        String openId = newUser(1);
        String text = soundService.soundDictation(openId, new FileInputStream(audio));
        assertTrue(text.startsWith("收到3000字节音频，校验"), text);
        assertEquals(0L, accountService.queryByUser(userId(openId)).getAccount());
        assertEquals("语音识别", billMapper.queryByUser(userId(openId)).get(1).getExplain());

        // At a balance of 0 a second dictation fails with code 501.
        assertEquals("501", assertThrows(DefaultException.class, () -> soundService.soundDictation(openId, new FileInputStream(audio))).getCode());

        // Audio that cannot be read still closes the connection.
        FileInputStream unreadable = new FileInputStream(audio);
        // A closed stream cannot be read, so dictation throws, and the dictation stub is left with
        // no open connection.
        unreadable.close();
        assertThrows(DefaultException.class, () -> soundService.soundDictation(newUser(1), unreadable));
        assertTrue(STUBS.dictation.getConnections().isEmpty());
        audio.delete();
    }
}
