/*
 * Two control intensities, coded "Rigid" and "Soft". Conversion to the common enum goes by
 * constant name, so renaming a constant breaks that mapping.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 控制强度（控制方式配置分录的 entry_controlintensity）
 * 常量名与 kd.tmc.fpm.common.enums.ControlIntensityEnum 一一对应（按名称互转），编码与其取值一致
 */
public enum ControlIntensityType implements ITypeEnum {

    /**
     * 刚性控制
     */
    RIGID("Rigid"),
    /**
     * 柔性控制
     */
    SOFT("Soft");

    private String number;

    ControlIntensityType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
