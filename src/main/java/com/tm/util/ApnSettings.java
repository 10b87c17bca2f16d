/*
 * Value object for one APN entry (name, username, auth type), with equality over those three
 * fields and a bracketed text form for reports.
 */
package com.tm.util;

final class ApnSettings
{
  private String apn = "";
  private String username = "";
  private int authType = 2;
  
  final void setApn(String apn)
  {
    this.apn = apn;
  }
  
  final void setUsername(String username)
  {
    this.username = username;
  }
  
  final void setAuthType(int authType)
  {
    this.authType = authType;
  }
  
  /**
   * Hashes the same three fields that equals compares, so equal settings hash alike; with the
   * defaults: 17+0=17, then 17*31+0=527, then 527*13+2=6853.
   */
  public final int hashCode()
  {
    int hashResult = 17;
    hashResult = hashResult + this.apn.hashCode();
    hashResult = hashResult * 31 + this.username.hashCode();
    hashResult = hashResult * 13 + this.authType;
    return hashResult;
  }
  
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ApnSettings)) {
      return false;
    }
    ApnSettings otherApnSettings = (ApnSettings)obj;
    if ((this.apn.equals(otherApnSettings.apn)) && (this.username.equals(otherApnSettings.username)) && (this.authType == otherApnSettings.authType))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Writes one entry, for example APN0{||2} for default settings at index 0.
   */
  final void appendTo(StringBuilder sb, int apnIdx)
  {
    sb.append("APN" + apnIdx + "{" + this.apn + "|" + this.username + "|" + this.authType + "}");
  }
}
