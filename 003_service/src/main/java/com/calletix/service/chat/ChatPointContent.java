/*
 * Holds the command words that chat input is matched against and the reply payloads sent back, all
 * built once at class load as JSON strings. Each reply with buttons goes through
 * generateButtonResult, which wraps the text as content and attaches button objects made from the
 * two BTN templates; generateFileResult does the same for file replies. Many replies still carry
 * %s placeholders, so they are format templates rather than finished text.
 */
package com.calletix.service.chat;

import com.alibaba.fastjson.JSONObject;
import com.calletix.model.enums.NovelTypeEnum;

public abstract class ChatPointContent {

    /**
     * This is a null key: ChatPointContext falls back to the service registered under it, which
     * works because HashMap accepts a null key.
     */
    public static final String DEFAULT = null;

    public static final String USER_LETTER = "至用户的一封信";

    public static final String POINT = "指令";

    public static final String PAPER = "论文";

    public static final String PAPER_COMPLETE = "完成论文";

    public static final String PAPER_CANCEL = "取消论文";

    public static final String PAPER_VIEW = "查看论文";

    public static final String NOVEL = "小说";

    public static final String NOVEL_TYPE = "小说类型";

    public static final String NOVEL_NEXT_SCENE = "下一场景";

    public static final String NOVEL_NEXT_OPTION = "下一幕";

    public static final String NOVEL_VIEW = "查看小说";

    public static final String NOVEL_SPLIT = "\n-------------\n";

    /**
     * The first format argument fills text and the second fills value, while auto is the string
     * true or false, not a JSON boolean; for example format(BTN_AUTO_TRUE, 查看论文, 查看论文) gives
     * {"text":"查看论文", "auto":"true", "value":"查看论文"}.
     */
    public static final String BTN_AUTO_TRUE = "{\"text\":\"%s\", \"auto\":\"true\", \"value\":\"%s\"}";

    public static final String BTN_AUTO_FALSE = "{\"text\":\"%s\", \"auto\":\"false\", \"value\":\"%s\"}";

    //Answer

    public static final String ANSWER_1000 = generateButtonResult("您可以直接输入内容与AI对话，也可以使用以下指令：",
            new String[]{String.format(BTN_AUTO_FALSE, PAPER + "：", "写" + PAPER + "，输入标题"),
                    String.format(BTN_AUTO_TRUE, PAPER_VIEW, PAPER_VIEW),
                    String.format(BTN_AUTO_FALSE, NOVEL + "：", "写" + NOVEL + "，输入标题"),
                    String.format(BTN_AUTO_TRUE, NOVEL_VIEW, NOVEL_VIEW)});

    /**
     * The %s stays literal in the stored JSON, so the content reads 论文《%s》撰写中，约需20分钟 until a later
     * String.format puts the title in.
     */
    public static final String ANSWER_1001 = generateButtonResult(PAPER + "《%s》" + "撰写中，约需20分钟",
            new String[]{String.format(BTN_AUTO_TRUE, PAPER_VIEW, "查看撰写进度")});

    public static final String ANSWER_1002 = generateButtonResult(PAPER + "《%s》" + "正在撰写中",
            new String[]{String.format(BTN_AUTO_TRUE, PAPER_VIEW, "查看撰写进度")});

    public static final String ANSWER_1003 = generateButtonResult(PAPER + "《%s》" + "正在进行中，可通过以下指令进行操作：",
            new String[]{String.format(BTN_AUTO_TRUE, PAPER_COMPLETE, "完成撰写"),
                    String.format(BTN_AUTO_TRUE, PAPER_CANCEL, PAPER_CANCEL)});

    public static final String ANSWER_1004 = generateButtonResult("%s",
            new String[]{String.format(BTN_AUTO_TRUE, PAPER_COMPLETE, "完成撰写"),
                    String.format(BTN_AUTO_TRUE, PAPER_CANCEL, PAPER_CANCEL)});

    public static final String ANSWER_1005 = "以下是您已完成的" + PAPER + "，点击查看完整内容: ";

    /**
     * String.format copies its arguments as data, so the %s inside each NOVEL_TYPE text survives.
     * The result has one %s in content and one in each of the fifteen buttons, such as text
     * 小说类型:%s_ followed by the type's description. If that text comes back as input, its ASCII
     * colon lets ChatPointContext pick the service keyed 小说类型.
     */
    public static final String ANSWER_1006 = generateButtonResult("您正在撰写《%s》，请选择小说的类型：",
            new String[]{String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.LOVE.getDesc(), NovelTypeEnum.LOVE.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.MARTIAL_ARTS.getDesc(), NovelTypeEnum.MARTIAL_ARTS.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.INFERENCE.getDesc(), NovelTypeEnum.INFERENCE.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.SCIENCE_FICTION.getDesc(), NovelTypeEnum.SCIENCE_FICTION.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.HISTORY.getDesc(), NovelTypeEnum.HISTORY.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.SOCIETY.getDesc(), NovelTypeEnum.SOCIETY.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.ADVENTURE.getDesc(), NovelTypeEnum.ADVENTURE.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.MAGIC.getDesc(), NovelTypeEnum.MAGIC.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.FAIRY_TALES.getDesc(), NovelTypeEnum.FAIRY_TALES.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.SUSPENSE.getDesc(), NovelTypeEnum.SUSPENSE.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.TERROR.getDesc(), NovelTypeEnum.TERROR.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.WAR.getDesc(), NovelTypeEnum.WAR.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.XIAN_XIA.getDesc(), NovelTypeEnum.XIAN_XIA.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.SPORTS.getDesc(), NovelTypeEnum.SPORTS.getDesc()),
                    String.format(BTN_AUTO_TRUE, NOVEL_TYPE + ":%s_" + NovelTypeEnum.PASS_THROUGH.getDesc(), NovelTypeEnum.PASS_THROUGH.getDesc())
            });

    public static final String ANSWER_1007 = "以下是您撰写的" + NOVEL + "，点击查看完整内容: ";

    public static final String ANSWER_1008 = generateButtonResult("您还没有开始撰写《%s》，可通过以下指令进行操作：",
            new String[]{String.format(BTN_AUTO_TRUE, NOVEL + ":%s", "开始撰写")});

    public static final String ANSWER_1009 = generateButtonResult("您还没有撰写" + NOVEL + "，可通过以下指令进行操作：",
            new String[]{String.format(BTN_AUTO_FALSE, NOVEL + ":", "开始撰写，输入标题")});


    public static final String ANSWER_1010 = generateButtonResult("%s",
            new String[]{String.format(BTN_AUTO_TRUE, NOVEL_NEXT_OPTION + ":%s", NOVEL_NEXT_OPTION)});

    /**
     * This starts with the same parse-or-wrap step as generateButtonResult and then adds file
     * fields. The name gets 《》 around it, so 报告 becomes 《报告》. fileSize and fileType are fixed
     * values and are not read from the file.
     */
    public static String generateFileResult(String content, String fileName, String fileUrl) {
        JSONObject resultJson;
        try {
            resultJson = JSONObject.parseObject(content);
        } catch (Exception e) {
            resultJson = new JSONObject();
            resultJson.put("content", content);
        }
        resultJson.put("fileName", "《" + fileName + "》");
        resultJson.put("fileUrl", fileUrl);
        resultJson.put("fileSize", "10KB");
        resultJson.put("fileType", "docx");
        return resultJson.toJSONString();
    }


    /**
     * Content that parses as a JSON object is extended, keeping its existing keys. Any exception
     * from parsing, as with plain text, falls back to a new object that holds the text under
     * content. The buttons array is serialized as JSON strings, so each button object appears
     * escaped inside a string rather than nested.
     */
    public static String generateButtonResult(String content, String[] buttons) {
        JSONObject resultJson;
        try {
            resultJson = JSONObject.parseObject(content);
        } catch (Exception e) {
            resultJson = new JSONObject();
            resultJson.put("content", content);
        }
        resultJson.put("buttons", buttons);
        return resultJson.toJSONString();
    }

    /**
     * Prints several templates to standard output so the generated JSON can be checked by eye.
     */
    public static void main(String[] args) {
        System.out.println(ANSWER_1006);
        System.out.println(ANSWER_1007);
        System.out.println(ANSWER_1008);
        System.out.println(ANSWER_1009);
        System.out.println(ANSWER_1010);
    }

}
