package com.dorrerio.nv.profile;

public class InstrumentProfileUtil 
{
  // The app's own Application class, fully qualified, when it is not NvApplication
  private static String applicationClassName;

  public static void setApplicationClassName(String className) 
  {
    applicationClassName = className;
  }
}
