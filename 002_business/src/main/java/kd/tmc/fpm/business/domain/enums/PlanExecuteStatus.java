/*
 * Status of a plan execution record, coded A to C. getByNumber matches case-insensitively, so "c"
 * finds SUCCESSFUL; unknown codes return null and null throws.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PlanExecuteStatus {
 
  INITIALIZE("A"),
  FAILURE("B"),
  SUCCESSFUL("C");
  
  private String value = null;
  
  private PlanExecuteStatus(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
  
  public static PlanExecuteStatus getByNumber(String number) {
    for(PlanExecuteStatus mt : values()){
      if(number.equalsIgnoreCase(mt.getValue())){
        return mt;
      }
    }
    return null;
  }
  
}
