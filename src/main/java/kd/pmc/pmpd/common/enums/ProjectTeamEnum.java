/*
 * Single team-member status whose stored code "A" is read through getValue.
 */
package kd.pmc.pmpd.common.enums;

/**
 * 项目团队成员状态。
 */
public enum ProjectTeamEnum {

    /** 已加入团队 */
    ADD("A");

    private final String value;

    ProjectTeamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
