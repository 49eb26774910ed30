package com.calletix.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the language-model API. POST /v1/chat/completions answers the last user message,
 * streamed as SSE when "stream" is true; POST /v1/images/generations draws a PNG from the prompt
 * and serves it under /v1/images/. Every reply is computed from the request.
 */
public class LanguageModelStub implements HttpHandler {

    private static final Pattern OUTLINE = Pattern.compile("“(.*)”.*列出(\\d+)个大标题，每个大标题分别再列出(\\d+)个小标题");
    private static final Pattern DIRECTIONS = Pattern.compile("这是一部关于“(.*?)”的“(.*?)”小说.*给我(\\d+)个可能得剧情发展方向", Pattern.DOTALL);
    private static final Pattern KEYWORDS = Pattern.compile("(\\d+)-(\\d+)个关键词用逗号分割：(.*)", Pattern.DOTALL);
    private static final String[] ASPECTS = {"背景", "现状", "问题", "成因", "对策", "案例", "趋势", "评价", "影响"};
    private static final String[] PARTS = {"概述", "要点", "分析", "实践", "展望"};
    private static final String[] TURNS = {"遇到一位神秘的旅人", "发现一封旧信", "被卷入一场风波", "做出艰难的选择",
            "踏上新的旅程", "揭开身世之谜", "与宿敌重逢"};

    /**
     * Every chat request received, so tests can see what the program sent.
     */
    public final List<JSONObject> chatRequests = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/chat/completions")) {
            chat(exchange, JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.endsWith("/images/generations")) {
            draw(exchange, JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (images.containsKey(path)) {
            Stubs.send(exchange, 200, "image/png", images.get(path));
        } else {
            Stubs.send(exchange, 404, "application/json", "{\"error\":{\"message\":\"not found\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void chat(HttpExchange exchange, JSONObject request) throws IOException {
        chatRequests.add(request);
        JSONArray messages = request.getJSONArray("messages");
        String question = "";
        for (int i = 0; i < messages.size(); i++) {
            if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                question = messages.getJSONObject(i).getString("content");
            }
        }
        String answer = answer(question).replace("_", "-");
        String id = "chatcmpl-" + ids.incrementAndGet();
        String model = request.getString("model");
        if (!request.getBooleanValue("stream")) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("content", answer);
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("message", message);
            choice.put("finish_reason", "stop");
            Stubs.send(exchange, 200, "application/json", chunk(id, model, choice).toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            event(output, chunk(id, model, delta("role", "assistant", null)).toJSONString());
            for (int start = 0; start < answer.length(); start += 8) {
                String part = answer.substring(start, Math.min(answer.length(), start + 8));
                event(output, chunk(id, model, delta("content", part, null)).toJSONString());
            }
            event(output, chunk(id, model, delta(null, null, "stop")).toJSONString());
            event(output, "[DONE]");
        }
    }

    private static void event(OutputStream output, String data) throws IOException {
        output.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private static JSONObject delta(String key, String value, String finishReason) {
        JSONObject delta = new JSONObject();
        if (null != key) {
            delta.put(key, value);
        }
        JSONObject choice = new JSONObject();
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finishReason);
        return choice;
    }

    private static JSONObject chunk(String id, String model, JSONObject choice) {
        JSONObject chunk = new JSONObject();
        chunk.put("id", id);
        chunk.put("model", model);
        chunk.put("created", System.currentTimeMillis() / 1000);
        chunk.put("choices", List.of(choice));
        return chunk;
    }

    /**
     * Outline, plot directions, keywords and translations follow their requests; anything else is
     * answered from the words of the question's last quoted phrase, or of its end.
     */
    static String answer(String question) {
        Matcher matcher = OUTLINE.matcher(question);
        if (matcher.find()) {
            StringBuilder outline = new StringBuilder("以下是“" + matcher.group(1) + "”的论文大纲");
            for (int i = 0; i < Integer.parseInt(matcher.group(2)); i++) {
                String aspect = ASPECTS[i % ASPECTS.length];
                outline.append("\n\n大标题").append(i + 1).append("：").append(matcher.group(1)).append("的").append(aspect);
                for (int j = 0; j < Integer.parseInt(matcher.group(3)); j++) {
                    outline.append("\n\n小标题").append(j + 1).append("：").append(aspect).append(PARTS[j % PARTS.length]);
                }
            }
            return outline.toString();
        }
        matcher = DIRECTIONS.matcher(question);
        if (matcher.find()) {
            StringBuilder directions = new StringBuilder("以下是" + matcher.group(3) + "个可能的剧情发展方向");
            for (int i = 0; i < Integer.parseInt(matcher.group(3)); i++) {
                directions.append("\n\n").append(i + 1).append("。").append(matcher.group(1)).append("的主角")
                        .append(TURNS[i % TURNS.length]);
            }
            return directions.toString();
        }
        matcher = KEYWORDS.matcher(question);
        if (matcher.find()) {
            Set<String> words = new LinkedHashSet<>();
            for (String word : matcher.group(3).split("[\\s\\p{Punct}，。、；：！？“”《》]+")) {
                if (!word.isEmpty() && words.size() < Integer.parseInt(matcher.group(2))) {
                    words.add(word.length() > 4 ? word.substring(0, 4) : word);
                }
            }
            return String.join("，", words);
        }
        if (question.startsWith("翻译：")) {
            return "English: " + question.substring(3);
        }
        // Prompts that share a context differ in their last quoted phrase; others in their end.
        int close = question.lastIndexOf('”');
        int open = question.lastIndexOf('“', close);
        String topic = close > 0 && open >= 0 ? question.substring(open + 1, close)
                : question.length() > 40 ? "……" + question.substring(question.length() - 40) : question;
        return "关于“" + topic + "”，这是我的回答：" + String.join("，", words(topic)) + "。";
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("[\\s\\p{Punct}，。、；：！？“”《》…]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private void draw(HttpExchange exchange, JSONObject request) throws IOException {
        String prompt = request.getString("prompt");
        String[] size = request.getString("size").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        int seed = prompt.hashCode();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, new Color((seed >> 16 ^ x) & 0xff, (seed >> 8 ^ y) & 0xff, (seed ^ (x + y)) & 0xff).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String path = "/v1/images/" + ids.incrementAndGet() + ".png";
        images.put(path, png.toByteArray());
        JSONObject data = new JSONObject();
        data.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + path);
        JSONObject response = new JSONObject();
        response.put("created", System.currentTimeMillis() / 1000);
        response.put("data", List.of(data));
        Stubs.send(exchange, 200, "application/json", response.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
