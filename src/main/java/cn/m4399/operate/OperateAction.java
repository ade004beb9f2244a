package cn.m4399.operate;

/**
 * The jobs OperateFacade.perform hands on.
 */
public enum OperateAction {
    RECHARGE, BIND_PHONE, BIND_STATUS, RED_DOT, ENTRY
}
