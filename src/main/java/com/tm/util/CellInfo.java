/*
 * Holds the identity of the serving cell, either GSM (location area code and cell id) or CDMA
 * (system, network and base station ids plus coordinates); type tells which fields apply. update
 * fills it from a platform CellLocation. toString writes it as '#'-separated text, and parse reads
 * that text back by counting fields, so the two must keep the same field order. isSameCell
 * compares only the fields of the current type, and copyFrom duplicates every field.
 */
package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public final class CellInfo
{
  public final int TYPE_UNKNOWN = -1;
  public final int TYPE_GSM = 1;
  public final int TYPE_CDMA = 2;
  /**
   * One of the three TYPE values; it decides which of the fields below are meaningful.
   */
  public int type;
  public int baseStationId;
  public int systemId;
  public int networkId;
  public int baseStationLatitude;
  public int baseStationLongitude;
  public int lac;
  public int cid;
  
  public CellInfo()
  {
    this.type = TYPE_UNKNOWN;
    this.baseStationId = -1;
    this.systemId = -1;
    this.networkId = -1;
    // Integer.MAX_VALUE marks the coordinates as not set, while the ids use -1.
    this.baseStationLatitude = Integer.MAX_VALUE;
    this.baseStationLongitude = Integer.MAX_VALUE;
    this.lac = -1;
    this.cid = -1;
  }
  
  public final void update(CellLocation cl)
  {
    // Only type is reset, so ids of the other kind keep their earlier values; a null location, or
    // one that is neither GSM nor CDMA, leaves the cell unknown.
    this.type = TYPE_UNKNOWN;
    if (cl == null) {
      return;
    }
    if ((cl instanceof GsmCellLocation))
    {
      GsmCellLocation gsmCellLocation = (GsmCellLocation)cl;
      this.type = TYPE_GSM;
      this.lac = gsmCellLocation.getLac();
      this.cid = gsmCellLocation.getCid();
    }
    else if ((cl instanceof CdmaCellLocation))
    {
      CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cl;
      this.type = TYPE_CDMA;
      this.baseStationId = cdmaCellLocation.getBaseStationId();
      this.systemId = cdmaCellLocation.getSystemId();
      this.networkId = cdmaCellLocation.getNetworkId();
      this.baseStationLatitude = cdmaCellLocation.getBaseStationLatitude();
      this.baseStationLongitude = cdmaCellLocation.getBaseStationLongitude();
    }
  }
  
  public final void copyFrom(CellInfo info)
  {
    this.type = info.type;
    this.baseStationId = info.baseStationId;
    this.systemId = info.systemId;
    this.networkId = info.networkId;
    this.baseStationLatitude = info.baseStationLatitude;
    this.baseStationLongitude = info.baseStationLongitude;
    this.lac = info.lac;
    this.cid = info.cid;
  }
  
  public final String toString()
  {
    StringBuilder res = new StringBuilder();
    if (this.type == TYPE_UNKNOWN)
    {
      res.append("null");
    }
    else if (this.type == TYPE_GSM)
    {
      res.append(this.lac + "#");
      res.append(this.cid);
    }
    else if (this.type == TYPE_CDMA)
    {
      // The CDMA form ends with '#', as in 1#2#3#4#5#; parse still sees five fields because split
      // drops trailing empty strings.
      res.append(this.systemId + "#");
      res.append(this.networkId + "#");
      res.append(this.baseStationId + "#");
      
      res.append(this.baseStationLongitude + "#");
      res.append(this.baseStationLatitude + "#");
    }
    return res.toString();
  }
  
  public final void parse(String cell)
  {
    String[] cellFields = null;
    if ((cell == null) || (cell == ""))
    {
      this.type = TYPE_UNKNOWN;
      return;
    }
    // The field count picks the type: "100#200" gives two fields (GSM, lac 100, cid 200), five
    // fields mean CDMA, and "null" or any other count gives unknown; a non-numeric field makes
    // parseInt throw NumberFormatException.
    cellFields = cell.split("\\#");
    if (cellFields.length == 2)
    {
      this.type = TYPE_GSM;
      this.lac = Integer.parseInt(cellFields[0]);
      this.cid = Integer.parseInt(cellFields[1]);
    }
    else if (cellFields.length == 5)
    {
      this.type = TYPE_CDMA;
      this.systemId = Integer.parseInt(cellFields[0]);
      this.networkId = Integer.parseInt(cellFields[1]);
      this.baseStationId = Integer.parseInt(cellFields[2]);
      this.baseStationLongitude = Integer.parseInt(cellFields[3]);
      this.baseStationLatitude = Integer.parseInt(cellFields[4]);
    }
    else
    {
      this.type = TYPE_UNKNOWN;
      return;
    }
  }
  
  public final boolean isSameCell(CellInfo otherCell)
  {
    if (otherCell == null) {
      return false;
    }
    if (this.type != otherCell.type) {
      return false;
    }
    // Two unknown cells fall through to false, so they never count as the same cell.
    if (this.type == TYPE_GSM)
    {
      if ((this.lac == otherCell.lac) && (this.cid == otherCell.cid)) {
        return true;
      }
    }
    else if (this.type == TYPE_CDMA) {
      if ((this.systemId == otherCell.systemId) && (this.networkId == otherCell.networkId) && (this.baseStationId == otherCell.baseStationId) && (this.baseStationLongitude == otherCell.baseStationLongitude) && (this.baseStationLatitude == otherCell.baseStationLatitude)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Mixes the type, the three CDMA ids, lac and cid with multiplier 31; the coordinates are left
    // out.
    int result = 17;
    result = 31 * result + this.type;
    result = 31 * result + this.baseStationId;
    result = 31 * result + this.systemId;
    result = 31 * result + this.networkId;
    result = 31 * result + this.lac;
    result = 31 * result + this.cid;
    return result;
  }
}
