/*
 * Exercises the paper flow: an outline requested with 论文:title, payment through 完成论文 or 是, writing
 * in the background into a docx under paper/, cancellation, and the scheduled PaperJob that picks
 * up stalled papers. Paper rows are read back with PaperMapper. There, status 0 is a fresh outline
 * and status 2 is what awaitCompleted waits for, while payStatus 1 marks a paid paper. Balances
 * are checked through accountService, and the language model stub's recorded requests show how
 * often a section was asked for.
 */
package com.calletix.service.chat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.executor.job.PaperJob;
import com.calletix.service.transfer.FileService;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class PaperTest extends ServiceTestBase {

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private FileService fileService;
    @Autowired
    private PaperJob paperJob;
    @Resource(name = "paperExecutor")
    private Executor paperExecutor;

    /**
     * Types 论文:title and waits until the answer holds the outline built from the saved paper.
     */
    private ChatContentResp outline(String openId, String title) throws InterruptedException {
        // The chat reply returns before the outline is ready. The content is therefore polled by
        // the chat and content ids it carries, until it starts with the outline heading.
        ChatContentResp answer = chatChatService.chat(openId, null, "论文：" + title);
        return await(() -> chatService.getChatContent(openId, Long.parseLong(answer.getChatId()), Long.parseLong(answer.getChatContentId())),
                resp -> resp.getContent().startsWith("以下是关于"));
    }

    private PaperDTO awaitCompleted(long paperId) throws InterruptedException {
        // Writing runs on another thread, so the row is polled until status 2 rather than read
        // once.
        return await(() -> paperMapper.queryById(paperId), paper -> paper.getStatus() == 2);
    }

    @Test
    void outlineIsSavedAndShownWhileThePaperIsUnfinished() throws Exception {
        String openId = newUser(0);
        ChatContentResp outline = outline(openId, "人工智能的发展");
        // The outline numbers its sections as 1, 1.1 with full-width commas and ends with the
        // price line: 9.9 for a paper, 5.9 for the first one.
        assertTrue(outline.getContent().startsWith("以下是关于《人工智能的发展》的大纲"));
        assertTrue(outline.getContent().contains("1，人工智能的发展的背景\n1.1，背景概述"), outline.getContent());
        assertTrue(outline.getContent().endsWith("* 撰写完整论文 9.9元/篇，首次体验仅需 5.9元"));
        // Nothing is written or paid yet, so the paper is still the user's incomplete one.
        PaperDTO paper = paperMapper.queryIncomplete(userId(openId));
        assertEquals(0, paper.getStatus());
        assertEquals(0, paper.getPayStatus());

        ChatContentResp again = chatChatService.chat(openId, null, "论文:另一篇");
        // While that paper is open a new title is refused with two command buttons, and both 查看论文
        // and 查看 replay the saved outline.
        assertEquals("论文《人工智能的发展》正在进行中，可通过以下指令进行操作：", again.getContent());
        assertEquals(2, again.getButtons().size());
        assertEquals(outline.getContent(), chatChatService.chat(openId, null, "查看论文").getContent());
        assertEquals(outline.getContent(), chatChatService.chat(openId, null, "查看").getContent());

        // The longest title a 200-character message can carry is saved.
        String longTitle = "人工智能".repeat(49);
        // Forty-nine repeats of a four-character word give 196 characters, which fit with the
        // three-character 论文： prefix; the title is stored uncut.
        String other = newUser(0);
        outline(other, longTitle);
        assertEquals(longTitle, paperMapper.queryIncomplete(userId(other)).getTitle());
    }

    @Test
    void completingChargesTheFirstPriceAndWritesTheWholePaper() throws Exception {
        // The balance starts at 1580, and 完成论文 leaves 990, so the first paper took 590, matching
        // the 5.9 in the outline.
        String openId = newUser(1580);
        outline(openId, "城市交通");
        long paperId = paperMapper.queryIncomplete(userId(openId)).getId();

        ChatContentResp writing = chatChatService.chat(openId, null, "完成论文");
        assertEquals("论文《城市交通》撰写中，约需20分钟", writing.getContent());
        assertEquals(990L, accountService.queryByUser(userId(openId)).getAccount());

        PaperDTO paper = awaitCompleted(paperId);
        assertEquals(2, paper.getStatus());
        // Summary and reference differ, so each section got its own answer. The stored file starts
        // with PK, as a docx does.
        assertTrue(paper.isWriteComplete());
        assertNotEquals(paper.getSummary(), paper.getReference());
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        fileService.downloadAliyunOSS(docx, "paper/", paper.getFileName());
        assertEquals("PK", docx.toString().substring(0, 2));

        // After completion, 查看 lists finished papers instead of replaying an outline, and 查看:title
        // answers with the file URL and content that opens with the title.
        assertEquals("您可以通过以下指令查看已完成的论文：\n\n查看：城市交通\n", chatChatService.chat(openId, null, "查看").getContent());
        ChatContentResp file = chatChatService.chat(openId, null, "查看:城市交通");
        assertEquals("http://127.0.0.1:8080/paper/download/" + paper.getFileName(), file.getFileUrl());
        assertTrue(file.getContent().startsWith("城市交通\n\nEnglish: 城市交通"));

        // A second paper costs the full price.
        outline(openId, "乡村振兴");
        // 是 pays as well: 990 drops to 0, so the second paper cost 990, the full price.
        chatChatService.chat(openId, null, "是");
        assertEquals(0L, accountService.queryByUser(userId(openId)).getAccount());
    }

    @Test
    void yesPaysAndAUserShortOfMoneyIsRefused() throws Exception {
        String poor = newUser(100);
        outline(poor, "海洋保护");
        // With 100 on account the charge fails with code 501 and the paper stays unpaid.
        assertEquals("501", assertThrows(DefaultException.class, () -> chatChatService.chat(poor, null, "完成论文")).getCode());
        assertEquals(0, paperMapper.queryIncomplete(userId(poor)).getPayStatus());

        // A balance of 590 is exactly the first price, so 是 brings it to zero. The file name
        // starts with the title, slash included, followed by an underscore.
        String openId = newUser(590);
        outline(openId, "TCP/IP协议分析");
        long paperId = paperMapper.queryIncomplete(userId(openId)).getId();
        assertTrue(chatChatService.chat(openId, null, "是").getContent().startsWith("论文《TCP/IP协议分析》撰写中"));
        assertEquals(0L, accountService.queryByUser(userId(openId)).getAccount());
        assertTrue(awaitCompleted(paperId).getFileName().startsWith("TCP/IP协议分析_"));
    }

    @Test
    void cancelStopsAnUnpaidPaperOnly() throws Exception {
        String openId = newUser(0);
        outline(openId, "第一篇");
        // Either 取消论文 or 取消 removes the incomplete paper, so another outline can start at once.
        assertEquals("论文《第一篇》已取消", chatChatService.chat(openId, null, "取消论文").getContent());
        assertNull(paperMapper.queryIncomplete(userId(openId)));
        outline(openId, "第二篇");
        assertEquals("论文《第二篇》已取消", chatChatService.chat(openId, null, "取消").getContent());

        outline(openId, "第三篇");
        PaperDTO paid = paperMapper.queryIncomplete(userId(openId));
        // Once payStatus is 1, both cancel commands refuse and the paper stays.
        paid.setPayStatus(1);
        paperMapper.update(paid);
        assertEquals("论文《第三篇》已支付、撰写中, 不可取消", chatChatService.chat(openId, null, "取消论文").getContent());
        assertEquals("论文《第三篇》已支付、撰写中, 不可取消", chatChatService.chat(openId, null, "取消").getContent());
    }

    /**
     * A new user's paper with its outline, marked paid and writing as a run that stopped leaves it.
     */
    private PaperDTO paidAndLeftUnfinished(String title) throws InterruptedException {
        String openId = newUser(0);
        outline(openId, title);
        PaperDTO paper = paperMapper.queryIncomplete(userId(openId));
        paper.setPayStatus(1);
        paper.setStatus(1);
        paperMapper.update(paper);
        return paper;
    }

    @Test
    void theScheduleResumesPaidPapersLeftUnfinished() throws Exception {
        PaperDTO paper = paidAndLeftUnfinished("未写完的论文");

        // configureTasks is not public, so it is called through reflection; it has to find this
        // paid paper and finish it with a file.
        ReflectionTestUtils.invokeMethod(paperJob, "configureTasks");
        assertNotNull(awaitCompleted(paper.getId()).getFileName());
    }

    @Test
    void aPaperWaitingInTheQueueIsNotQueuedAgainByTheSchedule() throws Exception {
        PaperDTO paper = paidAndLeftUnfinished("排队的论文");

        // Every thread of the paper executor is busy while the schedule runs.
        CountDownLatch busy = new CountDownLatch(1);
        // Thirty tasks all wait on the same latch, so nothing the executor takes on can run until
        // it opens.
        for (int i = 0; i < 30; i++) {
            paperExecutor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // write queues the paper behind the waiting tasks, so configureTasks runs while the paper
        // is still queued.
        paperJob.write(paper);
        ReflectionTestUtils.invokeMethod(paperJob, "configureTasks");
        // Opening the latch lets the waiting tasks end and the queued paper be written.
        busy.countDown();
        awaitCompleted(paper.getId());
        // The summary prompt for this title is counted across all recorded model requests. A count
        // of one means the paper was written once, even though both write and the schedule saw it.
        assertEquals(1, STUBS.languageModelStub.chatRequests.stream()
                .filter(request -> request.toJSONString().contains("帮我写一篇关于《排队的论文》的“摘要”")).count());
    }
}
