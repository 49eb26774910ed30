/*
 * Keeps each user's balance in the account table and records each positive change as a bill row.
 * queryByUser creates a zero-balance account the first time it is called, so isArrears also works
 * for new users. gift, recharge and consumption first change the balance through AccountMapper and
 * then save a bill. A zero-row result from either step throws DefaultException, which rolls back
 * both writes.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.AccountMapper;
import com.calletix.dal.mapper.BillMapper;
import com.calletix.model.dto.AccountDTO;
import com.calletix.model.dto.BillDTO;
import com.calletix.model.enums.BillTypeEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.AccountService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountServiceImpl implements AccountService {
    private static final Logger log = LoggerFactory.getLogger(AccountServiceImpl.class);

    @Autowired
    private AccountMapper accountMapper;

    @Autowired
    private BillMapper billMapper;

    /**
     * This runs in a transaction because a missing account is inserted here. The object returned
     * after an insert is the one built below, with the userId and a balance of 0.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public AccountDTO queryByUser(long userId) {
        AccountDTO account = accountMapper.queryByUser(userId);
        if (null != account) {
            return account;
        }
        account = new AccountDTO();
        account.setUserId(userId);
        account.setAccount(0L);
        boolean result = accountMapper.save(List.of(account)) > 0;
        if (!result) {
            throw new DefaultException("用户账户信息入库失败");
        }
        return account;
    }

    @Override
    public boolean isArrears(long userId, long min) {
        return queryByUser(userId).getAccount() < min;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean gift(long userId, long account, String explain) {
        // An amount of zero or less returns true and writes nothing, neither balance nor bill.
        if (account <= 0) {
            return true;
        }
        // Zero updated rows throws, and rollbackFor = Exception.class undoes the whole call.
        if (accountMapper.add(userId, account) <= 0) {
            throw new DefaultException("余额赠送失败");
        }
        // A blank explain falls back to a default label before the bill is saved.
        saveBill(userId, account, BillTypeEnum.GIFT, StringUtils.isBlank(explain) ? "赠送" : explain);
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean recharge(long userId, long account, String explain) {
        if (account <= 0) {
            return true;
        }
        // Builds the bill inline with the same steps as saveBill, then replaces a blank explain
        // with the recharge default.
        boolean result = accountMapper.add(userId, account) > 0;
        if (!result) {
            throw new DefaultException("余额充值失败");
        }
        BillDTO bill = new BillDTO();
        bill.setUserId(userId);
        bill.setAccount(account);
        bill.setType(BillTypeEnum.RECHARGE.getValue());
        bill.setExplain(explain);
        if (StringUtils.isBlank(explain)) {
            bill.setExplain("充值");
        }
        result = billMapper.save(bill) > 0;
        if (!result) {
            throw new DefaultException("账单入库失败");
        }
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean consumption(long userId, long account, String explain) {
        if (account <= 0) {
            return true;
        }
        // This method makes no balance check of its own. ChatChatServiceImpl checks isArrears
        // first, but whether sub can go below zero depends on AccountMapper.
        if (accountMapper.sub(userId, account) <= 0) {
            throw new DefaultException("余额扣减失败");
        }
        saveBill(userId, account, BillTypeEnum.CONSUMPTION, StringUtils.isBlank(explain) ? "消费" : explain);
        return true;
    }

    /**
     * Used by gift and consumption. The amount is stored as a positive number in both cases, so
     * only the bill type tells them apart here.
     */
    private void saveBill(long userId, long account, BillTypeEnum type, String explain) {
        BillDTO bill = new BillDTO();
        bill.setUserId(userId);
        bill.setAccount(account);
        bill.setType(type.getValue());
        bill.setExplain(explain);
        if (billMapper.save(bill) <= 0) {
            throw new DefaultException("账单入库失败");
        }
    }
}
