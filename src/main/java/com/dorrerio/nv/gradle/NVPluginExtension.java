package com.dorrerio.nv.gradle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NVPluginExtension 
{
  /**
   * Replaces the default auth URL in the manifest meta-data; a null value makes that rewrite
   * throw.
   */
  public String authURL = "http://10.20.0.59:5077/rum/auth?op=accountAuth";
  public String startActivity = ""; // path of the launcher activity source file; overrides the detected one when set
  public String authToken = null;
  public boolean enableInstr = false;
  public List<String> variation = new ArrayList<>(Arrays.asList("debug"));
  public List<String> variationInstr = new ArrayList<>(Arrays.asList("debug"));
  public List<String> profilesConfig = new ArrayList<>();
}
