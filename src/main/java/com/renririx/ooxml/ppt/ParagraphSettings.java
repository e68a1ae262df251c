/*
 * Reads paragraph settings for a text block. The constructor looks up a ParagraphSettingsRecord
 * among the given container's children and copies its alignment, level and indent, which the
 * getters return unchanged. With a null container or no such record the defaults remain: level -1,
 * alignment 0 and indent 0.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.PayloadContainer;
import com.renririx.ooxml.filters.office2003.ppt.ParagraphSettingsRecord;

public class ParagraphSettings {
  protected int level = -1;
  protected int alignment = 0;
  protected int indent;

  public ParagraphSettings(PayloadContainer records, PresentationContext context) {
    if (records == null) {
      return;
    }

    ParagraphSettingsRecord para = (ParagraphSettingsRecord) records.
        findChildOfClass(ParagraphSettingsRecord.class);
    if (para == null) {
      return;
    }

    this.alignment = para.alignment;
    this.level = para.level;
    this.indent = para.indent;
  }

  public int getLevel() {
    return this.level;
  }

  public int getAlignment() {
    return this.alignment;
  }

  public int getIndent() {
    return this.indent;
  }
}
