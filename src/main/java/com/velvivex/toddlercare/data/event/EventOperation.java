/*
 * Decides what the signed-in user may do with events, based on a numeric identity from Network,
 * community ids saved through SPUtility, and per-event properties. The identity predicates build
 * on isManagerAndUnit, which splits managers into those viewing their own unit (treated as unit
 * heads) and those viewing another community. canDelete and canEditable apply the same ordered
 * rules: auth expiry, then drafts, then role-specific ownership, then age limits. The age limit is
 * 31 days for ask-for-leave and unit or community events, and 72 hours for other self-created
 * events.
 */
package com.velvivex.toddlercare.data.event;

import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Every member is static and reads global state on each call, so results change as soon as the
 * stored identity or selected community changes.
 */
public class EventOperation {
    /**
     * Identity codes compared against Network.getInstance().getUserIdentity().
     */
    public static final int IDENTITY_TODDLER = 2;
    public static final int IDENTITY_UNIT = 3;
    public static final int IDENTITY_MANAGER = 4;
    /** 代理园区 */
    public static final int IDENTITY_PROXYUNIT = 5;

    /** 是否是宝宝身份 */
    public static boolean isSelfToddler() {
        return Network.getInstance().getUserIdentity() == IDENTITY_TODDLER;
    }

    /** 是否是幼儿园管理者 */
    public static boolean isUnitHeader() {
        // A manager viewing its own unit counts as the unit head. Example: identity 4 with unit
        // and selected ids both 7 returns true here, while isManager returns false.
        if (isManagerAndUnit())
            return true;
        if (Network.getInstance().getUserIdentity() == IDENTITY_UNIT)
            return true;
        return false;
    }
    /** 代理园区 */
    public static boolean isProxyUnit() {
        if (Network.getInstance().getUserIdentity() == IDENTITY_PROXYUNIT)
            return true;
        return false;
    }

    /** 是否是幼儿园身份 */
    public static boolean isSelfUnit() {
        if (isManagerAndUnit())
            return true;

        // Unlike isUnitHeader, a proxy identity also counts as a unit here.
        if (Network.getInstance().getUserIdentity() == IDENTITY_UNIT
                || Network.getInstance().getUserIdentity() == IDENTITY_PROXYUNIT)
            return true;
        else
            return false;
    }

    /** 是否是大会管理者身份 */
    public static boolean isManager() {
        // Excludes managers whose selected community is their own unit, so the isManager and
        // isManagerAndUnit results never overlap.
        if (isManagerAndUnit())
            return false;

        if (Network.getInstance().getUserIdentity() == IDENTITY_MANAGER) {
            return true;
        }
        return false;
    }

    /** 是否是园区管理员 */
    public static boolean isUnitManager() {
        // A pure identity check that ignores the stored community ids.
        if (Network.getInstance().getUserIdentity() == IDENTITY_UNIT
                || Network.getInstance().getUserIdentity() == IDENTITY_PROXYUNIT
                || Network.getInstance().getUserIdentity() == IDENTITY_MANAGER)
            return true;
        else
            return false;
    }

    /** 管理者兼园区（所选园区即本园区） */
    public static boolean isManagerAndUnit() {
        // A stored id of 0 means unset, so both ids must be non-zero and equal. A manager with
        // nothing selected is therefore not treated as a unit.
        if (Network.getInstance().getUserIdentity() == IDENTITY_MANAGER) {
            int ucid = SPUtility
                    .getInt("unitCommunityid", 0);
            int scid = SPUtility
                    .getInt("selectedCommunityid", 0);
            if ((ucid != 0) && (scid != 0) && (ucid == scid)) {
                return true;
            }
        }
        return false;
    }

    /** 是否能切换园区 */
    public static boolean canSwitchCommunity() {
        // The two checks together cover every manager identity, but only once a community has been
        // selected.
        int scid = SPUtility
                .getInt("selectedCommunityid", 0);
        if (scid != 0) {
            if (EventOperation.isManager() || EventOperation.isManagerAndUnit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rules are checked in order, and the first match decides. Heads and managers may delete
     * unit or community events for up to 31 days. Other events need the user to be the creator,
     * with 31 days for ask-for-leave and 72 hours otherwise. Proxies with permission follow the
     * same rule for attendance events. Other users can never delete unit-owned events.
     */
    public static boolean canDelete(ToddlerEvInfo evInfo) {

        // 授权过期不允许删除
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            return false;
        }

        // 草稿都可以直接删除
        if (!EventOperation.isEventCreated(evInfo)) {
            return true;
        }

        // Ask-for-leave is neither unit-owned nor a community event, so even a head can delete it
        // only as its creator.
        if (isUnitHeader() || isManager()) {
            if (isEventBelongToUnit(evInfo) || isEventCommunity(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
                return true;
            } else {
                if (isEventSelfCreator(evInfo)) {
                    // 本人创建的，新闻有效期要素大于是否超时
                    if (isEventLongDelay(evInfo)) {
                        if (checkOver31Days(evInfo))
                            return false;
                    } else {
                        if (checkOver72Hour(evInfo))
                            return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        }else if (isUnitProxyWithPermission(evInfo)) {
            // Reached only for attendance types, because isUnitProxyWithPermission checks the type
            // first.
            if (isEventBelongToUnit(evInfo) || isEventCommunity(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
                return true;
            } else {
                if (isEventSelfCreator(evInfo)) {
                    // 本人创建的，新闻有效期要素大于是否超时
                    if (isEventLongDelay(evInfo)) {
                        if (checkOver31Days(evInfo))
                            return false;
                    } else {
                        if (checkOver72Hour(evInfo))
                            return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        }
        else if (isEventBelongToUnit(evInfo)) {
            // For users without a head, manager or permitted-proxy role, unit-owned types are
            // refused before the creator check, even for their own events.
            return false;
        }
        else if (isEventSelfCreator(evInfo)) {
            // 本人创建的，新闻有效期要素大于是否超时
            if (isEventLongDelay(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
            } else {
                if (checkOver72Hour(evInfo))
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Uses the same decision rules, in the same order, as canDelete. Keep the two in step when
     * changing permissions.
     */
    public static boolean canEditable(int appName, ToddlerEvInfo evInfo) {

        // 授权过期不允许编辑
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            return false;
        }

        // 草稿都可以直接编辑
        if (!EventOperation.isEventCreated(evInfo)) {
            return true;
        }

        if (isUnitHeader() || isManager()) {
            if (isEventBelongToUnit(evInfo) || isEventCommunity(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
                return true;
            } else {
                if (isEventSelfCreator(evInfo)) {
                    // 本人创建的，新闻有效期要素大于是否超时
                    if (isEventLongDelay(evInfo)) {
                        if (checkOver31Days(evInfo))
                            return false;
                    } else {
                        if (checkOver72Hour(evInfo))
                            return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        }else if (isUnitProxyWithPermission(evInfo)) {
            if (isEventBelongToUnit(evInfo) || isEventCommunity(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
                return true;
            } else {
                if (isEventSelfCreator(evInfo)) {
                    // 本人创建的，新闻有效期要素大于是否超时
                    if (isEventLongDelay(evInfo)) {
                        if (checkOver31Days(evInfo))
                            return false;
                    } else {
                        if (checkOver72Hour(evInfo))
                            return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        }
        else if (isEventBelongToUnit(evInfo)) {
            return false;
        }
        else if (isEventSelfCreator(evInfo)) {
            // 本人创建的，新闻有效期要素大于是否超时
            if (isEventLongDelay(evInfo)) {
                if (checkOver31Days(evInfo))
                    return false;
            } else {
                if (checkOver72Hour(evInfo))
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Health events count as created with only a positive id. Other types also need a positive
     * creator id, and every type needs a json payload.
     */
    public static boolean isEventCreated(ToddlerEvInfo evInfo) {
        if (evInfo == null)
            return false;
        if ((evInfo.json != null)
                && (evInfo.getEventType()._Number == Event.ENumber_Health)) {

            return (evInfo.getID() > 0);
        }
        return ((evInfo != null) && (evInfo.json != null)
                && (evInfo.getID() > 0) && (evInfo.getCreatorId() > 0));
    }

    /**
     * Only ask-for-leave gets the longer 31-day window instead of 72 hours.
     */
    public static boolean isEventLongDelay(ToddlerEvInfo evInfo) {
        return (evInfo.getEventType()._Number == Event.ENumber_Attendance_AskForLeave);
    }

    /**
     * The attendance types, all six, that a permitted proxy identity may manage.
     */
    public static boolean isEventBelongToProxyPermit(ToddlerEvInfo evInfo) {
        int eventType = evInfo.getEventType()._Number;
        return ((eventType == Event.ENumber_Attendance_Arrival)
                || (eventType == Event.ENumber_Attendance_Leave )
                || (eventType == Event.ENumber_Attendance_AskForLeave)
                || (eventType == Event.ENumber_Attendance_Absence)
                || (eventType == Event.ENumber_Attendance_OutLeave)
                || (eventType == Event.ENumber_Attendance_OutEnter));
    }


    /**
     * Ask-for-leave, remark and health are absent here, so they fall to the community or creator
     * rules.
     */
    public static boolean isEventBelongToUnit(ToddlerEvInfo evInfo) {
        int eventType = evInfo.getEventType()._Number;
        return ((eventType == Event.ENumber_Attendance_Arrival)
                || (eventType == Event.ENumber_Attendance_Leave)
                || (eventType == Event.ENumber_Attendance_Absence)
                || (eventType == Event.ENumber_Attendance_OutLeave)
                || (eventType == Event.ENumber_Attendance_OutEnter)
                || (eventType == Event.ENumber_Broadcast)
                || (eventType == Event.ENumber_Poll));
    }

    /**
     * Any non-zero community id counts, except on ask-for-leave, which is never treated as a
     * community event.
     */
    public static boolean isEventCommunity(ToddlerEvInfo evInfo) {
        boolean isc = (evInfo.getCommunityId() != 0);
        if (evInfo.getEventType()._Number == Event.ENumber_Attendance_AskForLeave) {
            isc = false;
        }
        return isc;
    }

    /**
     * Health events count as self-created for every user, so the creator check never blocks them.
     */
    public static boolean isEventSelfCreator(ToddlerEvInfo evInfo) {
        if(evInfo.getEventType()._Number != Event.ENumber_Health)
            return (Network.getInstance().getUserId() == evInfo
                    .getCreatorId());
        else
            return true;
    }

    /**
     * A missing creation time counts as not over the limit, so such events are not blocked by age.
     */
    public static boolean checkOver72Hour(ToddlerEvInfo evInfo) {

        if (evInfo.getCreatedTime() != null)
            return com.velvivex.itofoo.event.EventOperation.checkOver72Hour(evInfo.getCreatedTime());
        return false;
    }

    public static boolean checkOver31Days(ToddlerEvInfo evInfo) {
        if (evInfo.getCreatedTime() != null) {
            Calendar now = new GregorianCalendar();
            long sec = (now.getTimeInMillis() - evInfo.getCreatedTime()
                    .getTimeInMillis()) / 1000;
            // 31 × 86400 = 2,678,400 seconds. Exactly 31 days is still allowed, and one second
            // more is not. A missing creation time counts as not over.
            if (sec > 31*86400)
                return true;
        }
        return false;
    }

    /**检查 大会助理看班权限（当前身份为代理园区，园区助理出勤打勾）*/
    public static boolean checkAssistantAttendancePermission(){
        // The permission is looked up by the current user id in the keeper list.
        KeeperPermission tmpKeeper = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());

        /* 若权限为null，默认有效 */
        return (tmpKeeper==null)||tmpKeeper.isAssistantAttendanceEnable();
    }

    /** 是否需要检查代理园区权限 */
    public static boolean isUnitProxyWithPermission(ToddlerEvInfo evInfo){
        // Type and identity come first. Because of short-circuit evaluation, the keeper-permission
        // lookup runs only for proxy users on attendance events.
        boolean isUnitProxy = isProxyUnit();
        boolean availableType = isEventBelongToProxyPermit(evInfo);
        return isUnitProxy && availableType && checkAssistantAttendancePermission();
    }

    /* 代理园区且无助理权限 */
    public static boolean isUnitProxyWithoutPermission() {

        // Unlike the keeper-list check, this one reads permission per community, using the
        // community of the currently selected baby.
        int communityId = BabyData.getInstance().getCommunityId();

        boolean isUnitProxy = isProxyUnit();
        boolean hasPermission = CommunityPermission
                .getInstance()
                .isAssistantAttendanceEnabled(
                        communityId
                );

        return isUnitProxy && !hasPermission;
    }

    /**
     * 管理者园区宝宝 园区管理员 代理园区有权限
     * @see #isSelfSpecialUnit()
     */
    public static boolean isSelfSpecialToddler() {
        /*
				管理者园区宝宝
				园区管理员
				代理园区（有出入考勤打勾权限）
			*/
        int communityId = BabyData.getInstance().getCommunityId();

        // && binds tighter than ||, so this means head, or manager, or (proxy with the attendance
        // permission for the baby's community).
        return isUnitHeader() || isManager() ||
                isProxyUnit() && CommunityPermission
                        .getInstance()
                        .isAssistantAttendanceEnabled(
                                communityId
                        );
    }

    /**
     * 管理者园区 园区管理员 代理园区有权限
     * @see #isSelfSpecialToddler()
     */
    public static boolean isSelfSpecialUnit(){
        /*
				管理者园区
				园区管理员
				代理园区（有出入考勤打勾权限）
			*/
        int communityId = BabyData.getInstance().getCommunityId();
        // Same as isSelfSpecialToddler without the plain-manager case, so a manager viewing
        // another community is excluded.
        return isUnitHeader() ||
                isProxyUnit() && CommunityPermission
                        .getInstance()
                        .isAssistantAttendanceEnabled(
                                communityId
                        );
    }

}
