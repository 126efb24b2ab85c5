/*
 * 平台按条件取值 CRValByConditions 的替身：按条件取值表单带回的设置（JSON），这里只读它的说明。
 * Stand-in for the platform's value-by-conditions setting: the JSON a value-by-conditions form
 * returns; only its description is read here.
 */
package kd.bos.entity.botp;

public class CRValByConditions {

    private String description;

    /**
     * 设置的说明（给用户看的写法）。
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
