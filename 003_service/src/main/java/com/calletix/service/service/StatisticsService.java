/*
 * Returns the statistics entries for the user with this openId.
 */
package com.calletix.service.service;

import com.calletix.model.dto.StatisticsDTO;

import java.util.List;

public interface StatisticsService {
    List<StatisticsDTO> getUserStatistics(String openId);
}
