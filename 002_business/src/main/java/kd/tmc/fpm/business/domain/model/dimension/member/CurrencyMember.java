/*
 * Currency member type; it adds no fields or behavior to DimMember.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

public class CurrencyMember extends DimMember{

}
