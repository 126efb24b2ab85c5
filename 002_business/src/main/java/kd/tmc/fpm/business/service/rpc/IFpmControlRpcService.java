/*
 * Declares the remote operations that prepare control logs, handle a business failure, and write,
 * delete or release control numbers and pre-occupy numbers for an array of bills of one entity
 * type; each operation returns a String.
 */
package kd.tmc.fpm.business.service.rpc;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFpmControlRpcService {
    /**
     * prepareControlLog is the only operation that also takes an operator and a service type.
     */
    public String prepareControlLog(DynamicObject[] dynamicObjects, String entityNumber,String operator, String serviceType);
    public String bizFailed(DynamicObject[] dynamicObjects, String entityNumber);
    public String writeControlNumber(DynamicObject[] dynamicObjects, String entityNumber);
    public String deleteControlNumber(DynamicObject[] dynamicObjects, String entityNumber);
    public String writePreOccupyNumber(DynamicObject[] dynamicObjects, String entityNumber);
    public String deletePreOccupyNumber(DynamicObject[] dynamicObjects, String entityNumber);

    public String releasePreOccupyNumber(DynamicObject[] dynamicObjects, String entityNumber);

    public String releaseControlNumber(DynamicObject[] dynamicObjects, String entityNumber);

}
