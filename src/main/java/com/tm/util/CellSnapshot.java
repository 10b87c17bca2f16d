/*
 * Records one observation of the serving cell together with an index, a status code and a flag,
 * and renders it as index|cell|status|flag text. equals relies on CellInfo.isSameCell for the cell
 * part, so two snapshots whose cells are unknown never compare equal. describeNetwork separately
 * reads the live network through Monitor and builds a semicolon-separated summary.
 */
package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.tm.monitoring.Monitor;

public final class CellSnapshot
{
  public CellInfo cellInfo;
  public Integer index;
  public int status;
  public boolean flag;
  
  public CellSnapshot()
  {
    this.cellInfo = new CellInfo();
    this.index = Integer.valueOf(0);
    this.status = 0;
    this.flag = false;
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    if ((obj instanceof CellSnapshot))
    {
      CellSnapshot otherCell = (CellSnapshot)obj;
      if ((obj != null) && (this.cellInfo.isSameCell(otherCell.cellInfo)) && (this.index.equals(otherCell.index)) && (this.status == otherCell.status) && (this.flag == otherCell.flag)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Overwrites the existing CellInfo in place through update instead of replacing it; index is
   * stored as given and must be non-null, since equals and hashCode call methods on it.
   */
  public final void set(CellLocation cl, Integer index, int status, boolean flag)
  {
    this.cellInfo.update(cl);
    this.index = index;
    this.status = status;
    this.flag = flag;
  }
  
  public final String toString()
  {
    // Index 3, GSM cell 100#200, status 1 and flag true give 3|100#200|1|1.
    StringBuilder res = new StringBuilder();
    res.append(this.index + "|");
    res.append(this.cellInfo);
    res.append("|" + this.status);
    
    res.append("|" + (this.flag ? "1" : "0"));
    return res.toString();
  }
  
  public static String describeNetwork()
  {
    TelephonyManager tm = Monitor.getTelephonyManager();
    CellLocation cellLocation = Monitor.getCellLocation(tm);
    StringBuilder msg = new StringBuilder();
    msg.append(tm.getNetworkOperator());
    msg.append(";");
    if ((cellLocation != null) && ((cellLocation instanceof GsmCellLocation)))
    {
      GsmCellLocation gcl = (GsmCellLocation)cellLocation;
      msg.append(gcl.getLac());
      msg.append(";");
      msg.append(gcl.getCid());
      msg.append(";");
    }
    else if ((cellLocation != null) && ((cellLocation instanceof CdmaCellLocation)))
    {
      CdmaCellLocation ccl = (CdmaCellLocation)cellLocation;
      msg.append(ccl.getSystemId());
      msg.append(";");
      msg.append(ccl.getNetworkId());
      msg.append(";");
      msg.append(ccl.getBaseStationId());
      msg.append(";");
    }
    else
    {
      // With no GSM or CDMA location, the text is operator;;; before the optional r and the
      // network type.
      msg.append(";;");
    }
    // An r marks roaming and is checked only when a Monitor instance exists; the network type
    // number follows directly after.
    if ((Monitor.getInstance() != null) && (Monitor.isRoaming())) {
      msg.append("r");
    }
    msg.append(tm.getNetworkType());
    return msg.toString();
  }
  
  @Override
  public int hashCode()
  {
    int result = 23;
    
    result = 31 * result + this.index.intValue();
    result = 31 * result + (this.cellInfo == null ? 0 : this.cellInfo.hashCode());
    result = 31 * result + this.status;
    result = 32 * result + (this.flag ? 1 : 0);
    return result;
  }
}
