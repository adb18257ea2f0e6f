package com.velvivex.toddlercare.data.event;

/**
 * 消息类型的版本信息
 * Ev: Event
 * 每一个 EVxxx 对应 Event 中一个事件类型，其值对应存储中的该事件的版本信息
 * 出于兼容性考虑，当新版本升级修改事件版本信息后，则老版本无法显示相应消息版的事件,显示“更新APP查看”，
 * 更新后的version值不应与先前已存储的该事件的version值相同，否则老版本仍可显示消息版的事件
 */
public class EventVersion {

    // 请假版本
    public static final int EV_AskForLeave = 1;
    // 缺课版本
    public static final int EV_Absence = 1;
    // 症状版本
    public static final int EV_Health = 1;

}
