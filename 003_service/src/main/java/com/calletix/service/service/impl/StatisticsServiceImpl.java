/*
 * Looks up the user's id by openId and returns that user's statistics rows from the mapper.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.StatisticsMapper;
import com.calletix.model.dto.StatisticsDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.service.service.StatisticsService;
import com.calletix.service.service.UserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatisticsServiceImpl implements StatisticsService {

    @Autowired
    private UserService userService;
    @Autowired
    private StatisticsMapper statisticsMapper;

    @Override
    public List<StatisticsDTO> getUserStatistics(String openId) {
        UserDTO user = userService.getUserInfo(openId);
        // getUserInfo's result is dereferenced directly, so this relies on the openId belonging to
        // a known user.
        return statisticsMapper.queryByUser(user.getId());
    }
}
