package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行记录表操作类型枚举
 */
public enum PlanExecuteOpType {

  /**
   * 执行数写入（实占）
   */
  WRITE("A"),

  /**
   * 执行数删除（取消实占）
   */
  CANCEL("B"),

  /**
   * 预占时机写入
   */
  PRE_OCCUPY_WRITE("C"),

  /**
   * 预占时机的释放
   */
  PRE_OCCUPY_RELEASE("D"),

  /**
   * 预占时机的删除
   */
  PRE_OCCUPY_DELETE("E"),

  /**
   * 执行数释放
   */
  RELEASE("F");

  /**
   * 值
   */
  private String value;

  /**
   * 私有构造方法
   *
   * @param value 值
   */
  PlanExecuteOpType(String value) {
    this.value = value;
  }

  /**
   * 根据值获取枚举项
   *
   * @param value 值
   * @return 枚举项
   */
  public static PlanExecuteOpType get(String value) {
    if (value == null) {
      return null;
    }
    for (PlanExecuteOpType se : PlanExecuteOpType.values()) {
      if (value.equals(se.getValue())) {
        return se;
      }
    }
    return null;
  }

  public String getValue() {
    return value;
  }

}
