/*
 * Declares per-user balance operations: lookup, an arrears check, and gift, recharge and
 * consumption, each with an explanation.
 */
package com.calletix.service.service;

import com.calletix.model.dto.AccountDTO;

public interface AccountService {

    AccountDTO queryByUser(long userId);

    boolean isArrears(long userId, long account);

    boolean gift(long userId, long account, String explain);

    boolean recharge(long userId, long account, String explain);

    boolean consumption(long userId, long account, String explain);
}
