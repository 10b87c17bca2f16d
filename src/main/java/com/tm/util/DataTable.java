/*
 * Collects named columns (caption, unit, type and data strings) in four parallel lists, which
 * addColumn keeps the same length, and writes them out as one brace-delimited gtable block.
 */
package com.tm.util;

import java.util.ArrayList;
import java.util.List;

public final class DataTable
{
  public final String name;
  
  public DataTable(String name, int dim)
  {
    this.name = name;
    // dimension is only written out, as the first number of dim.
    this.dimension = dim;
    this.columnCount = 0;
    this.captions = new ArrayList();
    this.units = new ArrayList();
    this.types = new ArrayList();
    this.data = new ArrayList();
  }
  
  /**
   * Each call adds one column and raises columnCount.
   */
  public final void addColumn(String caption, String unit, String type, String data)
  {
    this.columnCount += 1;
    this.captions.add(caption);
    this.units.add(unit);
    this.types.add(type);
    this.data.add(data);
  }
  
  public final void appendTo(StringBuilder sb)
  {
    sb.append("gtable{");
    // A table named t with dimension 2 and one column c/u/x/d gives
    // gtable{v{1}name{t}dim{2,1}col0{caption{c}unit{u}type{x}data{d}}}.
    sb.append("v{1}name{" + this.name + "}dim{" + this.dimension + "," + this.columnCount + "}");
    for (int i = 0; i < this.columnCount; i++) {
      sb.append("col" + i + "{caption{" + this.captions.get(i) + "}unit{" + this.units.get(i) + "}type{" + this.types.get(i) + "}data{" + this.data.get(i) + "}}");
    }
    sb.append("}");
  }
  
  private final int dimension;
  private int columnCount;
  private final List<String> captions;
  private final List<String> units;
  private final List<String> types;
  private final List<String> data;
}
