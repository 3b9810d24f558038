/*
 * Times the calls matched within the deployer package and stamps deployment responses. The around
 * advice measures the elapsed time and stores it on any AbstractResponse result. The
 * after-returning advice sets the timestamp and target name on those responses.
 */
package com.zallador.cloudstreams.deployment.aspects;

import com.zallador.cloudstreams.deployment.TargetNameHelper;
import com.zallador.cloudstreams.deployment.model.AbstractResponse;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class DeploymentResponseAspect implements ICloudStreamsLogger{

	
	static DatatypeFactory dtFac;
	
	static{
		try {
			dtFac = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			coreLogger.error("0101.0046", e);
		}
	}
	
	@Pointcut("execution(public * *(..))")
    private void anyPublicOperation() {}
	
	@Pointcut("within(com.zallador.cloudstreams.deployment.deployer..* )")
	public void inDeployer(){}
		
	@Around("inDeployer()")
	public Object timeInvocation(ProceedingJoinPoint pjp) throws Throwable{
		Object retVal = null;
		long startTime = System.nanoTime();
		try{
			retVal =  pjp.proceed();
				
			long endTime = System.nanoTime();
			long lapsedTime = endTime - startTime;
			
			// Nanoseconds are rounded to whole milliseconds for the Duration: 2,600,000 ns becomes
			// 2.6 and rounds to 3 ms.
			Duration duration = dtFac.newDuration(Math.round(lapsedTime / 1000000.0));
			
			if(retVal instanceof AbstractResponse){
				((AbstractResponse) retVal).setTimetaken(duration);
				if (deployLogger.isDebugEnabled()) {
					deployLogger.debug("0102.0006", new Object[]{pjp.getSignature()
							.toLongString(), Long.valueOf(lapsedTime)});
				}
			}
		}catch(Throwable e){
			// Every failure from the call is logged and rethrown unchanged, so callers see the
			// original throwable.
			deployLogger.error("0102.0005", e);
			throw e;
		}
		
		return retVal;
	}
	
	/**
	 * The returning binding is typed AbstractResponse, so only results of that type are stamped.
	 */
	@AfterReturning(pointcut="inDeployer()", returning="response")
	public void updateDeployResponse(AbstractResponse response){
		response.setTimestamp(Calendar.getInstance());
		response.setTargetName(TargetNameHelper.getTargetName());
	}
}
