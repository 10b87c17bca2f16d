package com.tm.util;

import java.util.ArrayList;
import java.util.List;

public final class DataTable
{
  public final String name;
  
  public DataTable(String name, int dim)
  {
    this.name = name;
    this.dimension = dim;
    this.rowCount = 0;
    // The four lists stay index-aligned: column i is element i of each.
    this.captions = new ArrayList();
    this.units = new ArrayList();
    this.types = new ArrayList();
    this.data = new ArrayList();
  }
  
  /**
   * Each call adds one column and raises rowCount, which appendTo uses as the column count.
   */
  public final void addColumn(String caption, String unit, String type, String data)
  {
    this.rowCount += 1;
    this.captions.add(caption);
    this.units.add(unit);
    this.types.add(type);
    this.data.add(data);
  }
  
  /**
   * Output e.g. gtable{v{1}name{t}dim{2,1}col0{caption{c}unit{u}type{y}data{d}}}.
   */
  public final void appendTo(StringBuilder sb)
  {
    sb.append("gtable{");
    sb.append("v{1}name{" + this.name + "}dim{" + this.dimension + "," + this.rowCount + "}");
    for (int i = 0; i < this.rowCount; i++) {
      sb.append("col" + i + "{caption{" + (String)this.captions.get(i) + "}unit{" + (String)this.units.get(i) + "}type{" + (String)this.types.get(i) + "}data{" + (String)this.data.get(i) + "}}");
    }
    sb.append("}");
  }
  
  private final int dimension;
  private int rowCount;
  private final List<String> captions;
  private final List<String> units;
  private final List<String> types;
  private final List<String> data;
}
