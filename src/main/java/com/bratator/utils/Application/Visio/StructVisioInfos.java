/*
 * Holds one visio entry filled in by the XML parser: a domain matched against URLs, plus an app
 * name and a package name.
 */
package com.bratator.utils.Application.Visio;

import android.content.Context;

import com.bratator.utils.ManagerPackageInfo;

public class StructVisioInfos {
  String domain = null;
  String appName = null;
  String packageName = null;

  public boolean isUrlVisio(String url) {
    // A plain substring test, so the domain may appear anywhere in the URL.
    return url.contains(domain);
  }

  public String getPackageName() {
    return packageName;
  }

  public String getAppName() {
    return appName;
  }

  public boolean isAppInstalled(Context ctx) {
    return  ManagerPackageInfo.isPackageInstalled(ctx, packageName);
  }
}
