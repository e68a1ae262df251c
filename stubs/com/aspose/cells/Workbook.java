package com.aspose.cells;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in for the spreadsheet library the Excel renderer was written for (not served): only the
 * members the renderer calls, on Apache POI. A workbook read from an .xls or .xlsx stream.
 */
public class Workbook {
	final org.apache.poi.ss.usermodel.Workbook poi;
	private final WorksheetCollection worksheets;

	public Workbook(InputStream stream) throws Exception {
		poi = WorkbookFactory.create(stream);
		worksheets = new WorksheetCollection(this);
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	/**
	 * Computes every formula cell again. With ignoreErrors a formula that cannot be computed keeps
	 * the value saved with it; otherwise the failure is thrown.
	 */
	public void calculateFormula(boolean ignoreErrors) {
		FormulaEvaluator evaluator = poi.getCreationHelper().createFormulaEvaluator();
		for (int s = 0; s < poi.getNumberOfSheets(); s++) {
			Sheet sheet = poi.getSheetAt(s);
			for (Row row : sheet) {
				for (Cell cell : row) {
					if (cell.getCellType() != CellType.FORMULA)
						continue;
					try {
						evaluator.evaluateFormulaCell(cell);
					} catch (RuntimeException e) {
						if (!ignoreErrors)
							throw e;
					}
				}
			}
		}
	}
}
