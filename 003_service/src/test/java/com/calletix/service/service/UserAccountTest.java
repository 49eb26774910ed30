package com.calletix.service.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calletix.dal.mapper.AccountMapper;
import com.calletix.dal.mapper.BillMapper;
import com.calletix.dal.mapper.StatisticsMapper;
import com.calletix.dal.mapper.UserMapper;
import com.calletix.model.controller.response.UserResp;
import com.calletix.model.dto.BillDTO;
import com.calletix.model.dto.StatisticsDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.WechatUserDTO;
import com.calletix.model.enums.BillTypeEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.transfer.LimitService;
import com.calletix.util.GuidUtil;
import com.calletix.util.SnowflakeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import redis.clients.jedis.Jedis;

class UserAccountTest extends ServiceTestBase {

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private AccountMapper accountMapper;
    @Autowired
    private BillMapper billMapper;
    @Autowired
    private StatisticsMapper statisticsMapper;
    @Autowired
    private StatisticsService statisticsService;
    @Autowired
    private LimitService limitService;

    private static WechatUserDTO wechatUser(String reference) {
        WechatUserDTO user = new WechatUserDTO();
        user.setOpenId("test-" + GuidUtil.getUUID());
        user.setNickname("新用户");
        user.setReference(reference);
        return user;
    }

    @Test
    void wechatLoginRegistersOnceAndGiftsTheReferrer() {
        String referrer = newUser(0);
        WechatUserDTO wechatUser = wechatUser(referrer);

        UserResp first = userService.wechatLogin(wechatUser);
        assertTrue(first.getIsRegister());
        assertEquals(1, first.getModel());
        assertEquals(2, first.getCreativeAbility());
        assertEquals(0.0, first.getAccount());
        assertFalse(userService.wechatLogin(wechatUser).getIsRegister());

        assertEquals(1.0, userService.getUserInfoAll(referrer).getAccount());
        List<BillDTO> bills = billMapper.queryByUser(userId(referrer));
        assertEquals(BillTypeEnum.GIFT.getValue(), bills.get(bills.size() - 1).getType());
        assertEquals(100L, bills.get(bills.size() - 1).getAccount());
    }

    @Test
    void signInAndLookUpsRefuseMissingUnknownAndBannedUsers() {
        assertThrows(DefaultException.class, () -> userService.wechatLogin(null));
        assertThrows(DefaultException.class, () -> { WechatUserDTO blank = wechatUser(null); blank.setOpenId(" "); userService.wechatLogin(blank); });
        assertThrows(DefaultException.class, () -> userService.getUserInfoAll(" "));
        assertThrows(DefaultException.class, () -> userService.getUserInfo("test-nobody"));

        UserDTO banned = new UserDTO();
        banned.setId(SnowflakeUtils.nextId());
        banned.setOpenId("test-" + GuidUtil.getUUID());
        banned.setStatus(1);
        userMapper.save(List.of(banned));
        DefaultException refused = assertThrows(DefaultException.class, () -> userService.getUserInfo(banned.getOpenId()));
        assertEquals("微信号存在风险, 禁止使用", refused.getMessage());
    }

    @Test
    void userSettingsChangeAndRejectUnknownValues() {
        String openId = newUser(0);
        assertTrue(userService.setModel(openId, 4));
        assertTrue(userService.setCreativeAbility(openId, 0));
        assertTrue(userService.setOpenAiKey(openId, "sk-test"));
        UserResp user = userService.getUserInfoAll(openId);
        assertEquals(4, user.getModel());
        assertEquals(0, user.getCreativeAbility());
        assertEquals("sk-test", user.getOpenAiKey());

        assertThrows(DefaultException.class, () -> userService.setModel(openId, 5));
        assertThrows(DefaultException.class, () -> userService.setCreativeAbility(openId, 5));
        assertThrows(DefaultException.class, () -> userService.setOpenAiKey(openId, " "));
        assertEquals(4, userService.getUserInfoAll(openId).getModel());
    }

    @Test
    void accountMovesTheBalanceWithABillEach() {
        long userId = SnowflakeUtils.nextId();
        assertEquals(0L, accountService.queryByUser(userId).getAccount());
        assertTrue(accountService.isArrears(userId, 1));

        accountService.recharge(userId, 1000, null);
        accountService.consumption(userId, 300, "聊天");
        accountService.gift(userId, 0, null);
        assertEquals(700L, accountMapper.queryByUser(userId).getAccount());
        assertFalse(accountService.isArrears(userId, 700));
        assertTrue(accountService.isArrears(userId, 701));

        List<BillDTO> bills = billMapper.queryByUser(userId);
        assertEquals(List.of(BillTypeEnum.RECHARGE.getValue(), BillTypeEnum.CONSUMPTION.getValue()),
                bills.stream().map(BillDTO::getType).collect(Collectors.toList()));
        assertEquals("充值", bills.get(0).getExplain());
        assertEquals("聊天", bills.get(1).getExplain());
    }

    @Test
    void statisticsAreTheUsersRows() {
        String openId = newUser(0);
        StatisticsDTO row = new StatisticsDTO();
        row.setUserId(userId(openId));
        row.setName("chat");
        row.setCount(3L);
        statisticsMapper.save(List.of(row, row));
        List<StatisticsDTO> rows = statisticsService.getUserStatistics(openId);
        assertEquals(2, rows.size());
        assertEquals(3L, rows.get(0).getCount());
    }

    @Test
    void limitWindowsLimitTheSixthCallInAMinute() {
        String openId = "test-" + GuidUtil.getUUID();
        for (int i = 0; i < 5; i++) {
            assertFalse(limitService.isLimit(openId));
        }
        assertTrue(limitService.isLimit(openId));

        String other = "test-" + GuidUtil.getUUID();
        limitService.setLimit(other);
        assertTrue(limitService.isLimit(other));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertTrue(jedis.ttl("User:Limit:minute" + other) > 0);
            // Windows opened by the check itself expire too.
            assertTrue(jedis.ttl("User:Limit:minute" + openId) > 0);
            assertTrue(jedis.ttl("User:Limit:minute10" + openId) > 0);
        }

        assertTrue(limitService.lockChat(openId, 1L));
        assertFalse(limitService.lockChat(openId, 1L));
        limitService.unlockChat(openId, 1L);
        assertTrue(limitService.lockChat(openId, 1L));
    }

    @Test
    void ofRequestsLockingOneChatAtOnceOnlyOneGetsTheLock() throws Exception {
        String openId = "test-" + GuidUtil.getUUID();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (long chatId = 0; chatId < 10; chatId++) {
            long id = chatId;
            CountDownLatch start = new CountDownLatch(1);
            List<Future<Boolean>> locks = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                locks.add(pool.submit(() -> {
                    start.await();
                    return limitService.lockChat(openId, id);
                }));
            }
            start.countDown();
            int taken = 0;
            for (Future<Boolean> lock : locks) {
                taken += lock.get() ? 1 : 0;
            }
            assertEquals(1, taken);
        }
        pool.shutdown();
    }
}
