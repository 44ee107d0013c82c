package com.dorrerio.nv.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class NVPlugin implements Plugin<Project> 
{
  @Override
  public void apply(Project project) 
  {
    final NVPluginExtension extension = project.getExtensions().create("nv", NVPluginExtension.class);
    final Task integration = project.getTasks().create("nvIntegration", NvIntegrationTask.class);

    // Each listed variant's build runs the integration first: "debug" hooks preDebugBuild, where
    // the Android Gradle plugin has created it.
    project.afterEvaluate(evaluated -> 
    {
      for (String variant : extension.variation) 
      {
        String name = "pre" + Character.toUpperCase(variant.charAt(0)) + variant.substring(1) + "Build";
        Task preBuild = evaluated.getTasks().findByName(name);
        if (preBuild != null) preBuild.dependsOn(integration);
      }
    });
  }
}
