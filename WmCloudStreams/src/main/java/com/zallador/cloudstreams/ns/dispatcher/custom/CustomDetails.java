/*
 * Holds the two transformer service names that customPrepare resolves. A null or blank value means
 * the dispatcher uses its base behaviour for that direction.
 */
package com.zallador.cloudstreams.ns.dispatcher.custom;

public class CustomDetails
{
  private String inputBodyTransformer = null;
  private String outputBodyTransformer = null;
  
  public CustomDetails()
  {
  }

  public String getInputBodyTransformer()
  {
    return inputBodyTransformer;
  }

  public void setInputBodyTransformer(String inputBodyTransformer)
  {
    this.inputBodyTransformer = inputBodyTransformer;
  }

  public String getOutputBodyTransformer()
  {
    return outputBodyTransformer;
  }

  public void setOutputBodyTransformer(String outputBodyTransformer)
  {
    this.outputBodyTransformer = outputBodyTransformer;
  }
  
 
}
