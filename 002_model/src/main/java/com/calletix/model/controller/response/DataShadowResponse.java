/*
 * Holds a serializable response with a description and a list of answers, with Lombok generating
 * the accessors, equals and hashCode.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 描述：数仓影子返回对象
 * </p>
 */
@Data
public class DataShadowResponse implements Serializable {
    private static final long serialVersionUID = -2176772422916448829L;
    private String description;

    /**
     * 可以存多个回答
     */
    private List<String> answerList;

    public void addAnswer(String answer){
        // Null, empty and whitespace-only answers are dropped, so the list stays null until the
        // first non-blank answer arrives.
        if(StringUtils.isBlank(answer)){
            return;
        }
        if(null == answerList){
            this.answerList = new ArrayList<>();
        }
        this.answerList.add(answer);
    }
}
