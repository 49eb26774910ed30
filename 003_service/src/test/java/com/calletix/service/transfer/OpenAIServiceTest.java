package com.calletix.service.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.controller.response.OpenAIChatResp;
import com.calletix.service.ServiceTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OpenAIServiceTest extends ServiceTestBase {

    @Autowired
    private OpenAIService openAIService;

    @Test
    void requestChatCompleteAnswersTheLastQuestion() {
        OpenAIChatRequest request = new OpenAIChatRequest();
        request.setModel("gpt-3.5-turbo");
        request.addMessage("user", "天空为什么是蓝色的");
        OpenAIChatResp resp = openAIService.requestChatComplete(request);
        assertEquals("stop", resp.getChoices().get(0).getFinish_reason());
        assertTrue(resp.getChoices().get(0).getMessage().getContent().contains("天空为什么是蓝色的"));
    }

    @Test
    void mainStreamsFromTheChatUrlGivenAsASystemProperty() throws Exception {
        System.setProperty("openai.url.chat", "http://127.0.0.1:" + STUBS.languageModel.getAddress().getPort() + "/v1/chat/completions");
        try {
            OpenAIService.main(new String[0]);
        } finally {
            System.clearProperty("openai.url.chat");
        }
        List<JSONObject> requests = STUBS.languageModelStub.chatRequests;
        assertEquals("给我一个启发", requests.get(requests.size() - 1).getJSONArray("messages").getJSONObject(0).getString("content"));
    }

    @Test
    void getKeywordsJoinsTheStreamedWordsWithCommas() {
        assertEquals("苹果,香蕉,橙子", openAIService.getKeywords("苹果、香蕉。橙子", 1, 3));
    }
}
