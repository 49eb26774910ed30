/*
 * Moves images between the local disk, remote URLs and one OSS bucket, building thumbnails and
 * watermarks on the way. Each OSS call builds its own client from the endpoint and key fields and
 * shuts it down in a finally block, so calls share no client state. The main upload path fetches
 * draw/logo.jpg, makes a 256-pixel thumbnail, stamps the logo on both the image and the thumbnail,
 * and puts both under the caller's folder plus original/ or thumbnail/. Most failures are logged
 * and rethrown as DefaultException carrying the cause's message; convertUploadFile returns null
 * instead.
 */
package com.calletix.service.transfer;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.OSSObject;
import com.calletix.model.exp.DefaultException;
import com.calletix.util.GuidUtil;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件服务
 */
@Component
public class FileService {

    private static final Logger log = LoggerFactory.getLogger(FileService.class);

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    private static final String ENDPOINT = "http://oss-cn-hangzhou.aliyuncs.com";
    /**
     * The bucket has no setting of its own, and every put and get uses it with the key folder +
     * fileName.
     */
    private static final String BUCKET = "chatgpt008";

    /**
     * The setting oss.endpoint, or outside Spring (main) the system property of that name.
     */
    @Value("${oss.endpoint:" + ENDPOINT + "}")
    private String endpoint = System.getProperty("oss.endpoint", ENDPOINT);

    /**
     * The settings oss.access-key-id and oss.access-key-secret hold the real keys (in main, the
     * system properties of those names); the constants above are only their defaults.
     */
    @Value("${oss.access-key-id:" + ACCESS_KEY_ID + "}")
    private String accessKeyId = System.getProperty("oss.access-key-id", ACCESS_KEY_ID);
    @Value("${oss.access-key-secret:" + ACCESS_KEY_SECRET + "}")
    private String accessKeySecret = System.getProperty("oss.access-key-secret", ACCESS_KEY_SECRET);

    /**
     * Each prefix ends in a slash, so folder + fileName yields a key such as
     * share/thumbnail/1.png.
     */
    public static final String FOLDER_DRAW = "draw/";
    public static final String FOLDER_SHARE = "share/";
    public static final String FOLDER_ORIGINAL = "original/";
    public static final String FOLDER_THUMBNAIL = "thumbnail/";

    public static final String FOLDER_DRAW_ORIGINAL = 	FOLDER_DRAW + FOLDER_ORIGINAL;
    public static final String FOLDER_DRAW_THUMBNAIL = 	FOLDER_DRAW + FOLDER_THUMBNAIL;
    public static final String FOLDER_SHARE_ORIGINAL = 	FOLDER_SHARE + FOLDER_ORIGINAL;
    public static final String FOLDER_SHARE_THUMBNAIL = FOLDER_SHARE + FOLDER_THUMBNAIL;

    /**
     * download(url, fileName) and the image methods write here, and downloadAliyunOSS(folder,
     * fileName) writes to convert/. FileOutputStream does not create missing folders, so these
     * folders must already exist.
     */
    public static final String FOLDER_LOCAL_TEMP = "/data/app/temp/";
    public static final String FOLDER_LOCAL_TEMP_CONVERT = FOLDER_LOCAL_TEMP + "convert/";

    /**
     * The two images at the end of every novel file, copied out of the service's resources since
     * they are read as files.
     */
    public static final File MINI = copyResource("mini.png");
    public static final File MANAGER = copyResource("manager.png");

    /**
     * Copies /image/<name> from the classpath to the JVM temp folder under the same name,
     * overwriting any earlier copy. It runs once for each constant when the class is initialised.
     */
    private static File copyResource(String name) {
        try (InputStream input = FileService.class.getResourceAsStream("/image/" + name)) {
            File file = new File(System.getProperty("java.io.tmpdir"), name);
            FileUtils.copyInputStreamToFile(input, file);
            return file;
        } catch (IOException e) {
            // Thrown during static initialisation, this makes the class fail to load, not just one
            // call.
            throw new UncheckedIOException(e);
        }
    }

    // 删除文件
    public void delete(File file) {
        // A null or missing file is ignored, and the result of delete is dropped.
        if (null != file && file.exists()) {
            file.delete();
        }
    }

    // 随机文件名
    public String randomFileName(String fileName) {
        // Keeps everything from the first dot onward, so "a.v2.png" becomes the GuidUtil.getUUID()
        // value followed by ".v2.png". A name with no dot makes indexOf return -1, and substring
        // then throws.
        return GuidUtil.getUUID() + fileName.substring(fileName.indexOf("."));
    }

    // 上传文件至OSS
    public void uploadAliyunOSS(File file, String folder, double rate) {
        // The logo is fetched again on each call into convert/ under a random name, and the
        // finally block below removes it.
        File watermark = downloadAliyunOSS(FOLDER_DRAW, "logo.jpg");  // 水印
        // Direction 1 scales the height, so rate 0.5 gives a 256x128 canvas, while rate 1 or more
        // gives 256x256.
        File thumbnail = imageCompression(file, 256, 1, rate);  // 缩略图
        File fileWatermark = imageWatermark(file, watermark);  // 原图加水印
        File thumbnailWatermark = imageWatermark(thumbnail, watermark);  // 缩略图加水印
        // Both uploads use the source file's name, so the original and the thumbnail differ only
        // by folder. The source file itself is left for the caller to delete.
        try {
            uploadAliyunOSS(fileWatermark, folder + FOLDER_ORIGINAL, file.getName());
            uploadAliyunOSS(thumbnailWatermark, folder + FOLDER_THUMBNAIL, file.getName());
        } finally {
            watermark.delete();
            thumbnail.delete();
            fileWatermark.delete();
            thumbnailWatermark.delete();
        }
    }
    /**
     * Rate 1 gives a square 256x256 thumbnail.
     */
    public void uploadAliyunOSS(File file, String folder) {
        uploadAliyunOSS(file, folder, 1);
    }

    // 下载并上传至OSS
    public void downloadAndUploadAliyunOSS(String url, String folder, String fileName, double rate) {
        // Saved as /data/app/temp/<fileName>, so a file already there with that name is
        // overwritten. The finally block removes it after the upload.
        File file = download(url, fileName);
        try {
            uploadAliyunOSS(file, folder, rate);
        } finally {
            file.delete();
        }
    }
    public void downloadAndUploadAliyunOSS(String url, String folder, String fileName) {
        downloadAndUploadAliyunOSS(url, folder, fileName, 1);
    }

    // 上传文件至OSS
    public void uploadAliyunOSS(InputStream file, String folder, String fileName) {
        // 创建OSSClient实例。
        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        try {
            // This overload closes the caller's stream in its finally block, so the caller must
            // not reuse the stream afterwards.
            ossClient.putObject(BUCKET, folder + fileName, file);
        } catch (Exception e) {
            log.error("[文件上传] 文件上传阿里云OSS异常: {}", e.getMessage(), e);
            // The OSS failure is rethrown with only its message. The full stack trace is kept in
            // the log line above.
            throw new DefaultException(e.getMessage());
        } finally {
            if (null != file) {
                try {
                    file.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            ossClient.shutdown();
        }
    }
    public void uploadAliyunOSS(File file, String folder, String fileName) {
        // 创建OSSClient实例。
        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        try {
            // Unlike the stream overload, this one leaves the local file in place.
            ossClient.putObject(BUCKET, folder + fileName, file);
        } catch (Exception e) {
            log.error("[文件上传] 文件上传阿里云OSS异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            ossClient.shutdown();
        }
    }

    // 下载文件
    public void downloadAliyunOSS(OutputStream output, String folder, String fileName) {
        // 创建OSSClient实例。
        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        // Buffers the whole object in memory and then writes it to output in one call. The output
        // stream is neither flushed nor closed, so it stays the caller's to manage.
        InputStream reader = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            OSSObject ossObject = ossClient.getObject(BUCKET, folder + fileName);
            reader = ossObject.getObjectContent();
            int ch;
            while ((ch = reader.read()) != -1) {
                baos.write(ch);
            }
            output.write(baos.toByteArray());
        } catch (Exception e) {
            log.error("[文件下载] 阿里云OSS文件下载异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            ossClient.shutdown();
        }
    }
    public File downloadAliyunOSS(String folder, String fileName) {
        // 创建OSSClient实例。
        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        InputStream reader = null;
        FileOutputStream output = null;
        // Gets a random name that keeps the extension of fileName, so repeated downloads of the
        // same key do not collide. The caller must delete the returned file.
        File file = new File(FOLDER_LOCAL_TEMP_CONVERT + randomFileName(fileName));
        try {
            OSSObject ossObject = ossClient.getObject(BUCKET, folder + fileName);
            reader = ossObject.getObjectContent();
            output = new FileOutputStream(file);
            int ch;
            while ((ch = reader.read()) != -1) {
                output.write(ch);
            }
            // The finally block runs before the caller gets the file, so the file is already
            // closed and complete.
            return file;
        } catch (Exception e) {
            log.error("[文件下载] 阿里云OSS文件下载异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            ossClient.shutdown();
        }
    }

    // 阿里云OSS压缩图片并保存
    public void imageCompressionAliyunOSS(String fileName, String sourceFolder, String targetFolder) {
        // Works in two phases: download and shrink into thumbnailOutput, then upload under
        // targetFolder with the same fileName. A failure in the first phase rethrows, so the
        // upload never runs.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStreamSource inputSource = null;
        BufferedInputStream input = null;
        ByteArrayOutputStream thumbnailOutput = new ByteArrayOutputStream();
        try {
            // 从阿里云OSS下载图片
            downloadAliyunOSS(output, sourceFolder, fileName);
            // 压缩图片
            inputSource = new ByteArrayResource(output.toByteArray());
            input = new BufferedInputStream(inputSource.getInputStream());
            // Stretches the image to exactly 256x256 whatever its aspect ratio.
            imageCompression(input, 256, 256, thumbnailOutput);
        } catch (Exception e) {
            log.error("[图片压缩] 阿里云图片压缩异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (null != inputSource) inputSource.getInputStream().close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (null != input) input.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        // 重新保存缩略图
        inputSource = null;
        input = null;
        try {
            inputSource = new ByteArrayResource(thumbnailOutput.toByteArray());
            input = new BufferedInputStream(inputSource.getInputStream());
            // uploadAliyunOSS closes this stream itself, before the finally block below closes it
            // again.
            uploadAliyunOSS(input, targetFolder, fileName);
        } catch (Exception e) {
            log.error("[图片压缩] 阿里云图片压缩异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            try {
                if (null != input) input.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (null != inputSource) inputSource.getInputStream().close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                thumbnailOutput.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    // 下载文件流
    public InputStream download(String url) {
        try {
            URL urlObj = new URL(url);
            URLConnection connection = urlObj.openConnection();
            // The 30-second limit covers only connecting. The returned stream belongs to the
            // caller to close.
            connection.setConnectTimeout(30000);  // 30s
            return connection.getInputStream();
        } catch (Exception e) {
            log.error("[文件下载] 获取文件流异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        }
    }
    public File download(String url, String fileName) {
        InputStream reader = null;
        FileOutputStream output = null;
        // fileName is used as given under the temp folder, and an existing file of that name is
        // truncated.
        File file = new File(FOLDER_LOCAL_TEMP + fileName);
        try {
            URL urlObj = new URL(url);
            URLConnection connection = urlObj.openConnection();
            connection.setConnectTimeout(30000);  // 30s
            reader = connection.getInputStream();
            output = new FileOutputStream(file);
            int ch;
            while ((ch = reader.read()) != -1) {
                output.write(ch);
            }
            return file;
        } catch (Exception e) {
            log.error("[文件下载] 文件下载异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    // 转换上传文件
    public FileInputStream convertUploadFile(MultipartFile file) {
        File convertFile = null;
        try {
            // 只取文件名部分, 防止路径穿越
            convertFile = new File(FOLDER_LOCAL_TEMP_CONVERT + FilenameUtils.getName(file.getOriginalFilename()));
            FileUtils.copyInputStreamToFile(file.getInputStream(), convertFile);
            // The stream is opened before the finally block deletes the file. Failures return
            // null, so callers must check for it.
            return new FileInputStream(convertFile);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            if (null != convertFile && convertFile.exists()) convertFile.delete();
        }
    }

    // 图片压缩
    public void imageCompression(InputStream input, int width, int height, ByteArrayOutputStream output) {
        try {
            // ImageIO returns null for a format it can't decode. The resulting exception on the
            // next line is rethrown as DefaultException.
            Image src = ImageIO.read(input);
            // TYPE_INT_RGB drops any transparency, and the PNG goes into output without closing
            // it.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().drawImage(src.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            ImageIO.write(image, "png", output);
        } catch (Exception e) {
            log.error("[图片压缩] 异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        }
    }
    // 图片压缩
    public File imageCompression(File file, int size, int direction, double rate) {
        try {
            BufferedImage src = ImageIO.read(file);
            int width = size;
            int height = size;
            // Rate is capped at 1, so the canvas never grows past size. A rate of 0 or less gives
            // a zero or negative side, which BufferedImage rejects.
            rate = rate > 1 ? 1 : rate;
            // Direction 0 shrinks the width, and any other value shrinks the height.
            if (direction == 0) {
                width = (int) (width * rate);
            } else {
                height = (int) (height * rate);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The image is scaled to size x size and centred, so overflow is cut equally from both
            // sides. With size 256 and a 256x128 canvas, it is drawn at y = 64 - 128 = -64, which
            // loses 64 rows at the top and 64 at the bottom.
            image.getGraphics().drawImage(src.getScaledInstance(size, size, Image.SCALE_SMOOTH), width / 2 - size / 2, height / 2 - size / 2, null);
            File targetFile = new File(FOLDER_LOCAL_TEMP + randomFileName(file.getName()));
            ImageIO.write(image, "png", targetFile);
            return targetFile;
        } catch (Exception e) {
            log.error("[图片压缩] 异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        }
    }

    // 水印合成
    public File imageWatermark(File file, File watermark) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            BufferedImage image = ImageIO.read(input);
            // The logo is scaled to a square a tenth of the image's shorter side. For a 1024x768
            // image, that is 76 pixels, placed at (948, 692) in the bottom-right corner. An image
            // whose shorter side is under 10 pixels gives size 0, and BufferedImage then throws.
            File thumbnail = imageCompression(watermark, Math.min(image.getWidth(), image.getHeight()) / 10, 0, 1);
            BufferedImage watermarkImage = ImageIO.read(thumbnail);
            int x = image.getWidth() - watermarkImage.getWidth();
            int y = image.getHeight() - watermarkImage.getHeight();

            // ARGB is needed so that the alpha blend below can be applied over the copied image.
            BufferedImage mergedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = mergedImage.createGraphics();
            g2d.drawImage(image, 0, 0, null);

            // SRC_OVER at 0.8 draws the logo at 80% opacity over the image.
            AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
            g2d.setComposite(alpha);
            g2d.drawImage(watermarkImage, x, y, null);
            File outputfile = new File(FOLDER_LOCAL_TEMP + randomFileName(file.getName()));
            ImageIO.write(mergedImage, "png", outputfile);
            // Removes the scaled logo written by imageCompression. The merged file is left for the
            // caller to delete.
            thumbnail.delete();
            return outputfile;
        } catch (Exception e) {
            log.error("[图片合成] 异常: {}", e.getMessage(), e);
            throw new DefaultException(e.getMessage());
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Built outside Spring, so the @Value fields keep their system-property values. It fetches
        // share/thumbnail/1.png into convert/ and leaves the file there.
        FileService service = new FileService();
        service.downloadAliyunOSS(FOLDER_SHARE_THUMBNAIL, "1.png");
    }
}
