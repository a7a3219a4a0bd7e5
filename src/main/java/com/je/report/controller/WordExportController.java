/*
 * Builds Word (RTF) and Excel files from HTML tables posted by the client, and builds an RTF
 * operation manual from the menu tree in JE_CORE_MENU. Each endpoint makes a file under the manual
 * upload folder, writes into it, and answers with JSON holding the file's web path; the two report
 * exports also register the file with the document manager. HTML is parsed with htmlparser, and
 * table cells are placed on a grid by walking TR and TD children while a column-keyed map of
 * pending rowspans pushes later cells right. The manual is built in order: a cover chapter, then a
 * numbered index chapter, then the body, using the same dotted layer numbers.
 */
package com.je.report.controller;

import cn.hutool.core.codec.Base64;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.DiskFileUtil;
import com.je.document.util.JeFileUtil;
import com.je.report.vo.CellInfo;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.rtf.RtfWriter2;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/je/word")
public class WordExportController extends AbstractDynaController {

	/**
	 * Writes the cover, sets the header and footer, and adds the index and the body for the menu
	 * given by the id parameter. If no menu row matches, the file holds only the cover.
	 */
	@RequestMapping(value = { "/exportMenu" }, method = { RequestMethod.POST })
	@ResponseBody
	public void exportMenu(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		try {
			String proName = request.getParameter("proName");
			String versionNum = request.getParameter("versionNum");
			String producer = request.getParameter("producer");
			String headerName = request.getParameter("headName");
			// Fails on proName values holding a slash, backslash or NUL before they are placed in
			// the file name.
			checkFileNamePart(proName);
			String fileWebPath = "/JE/data/upload/manual/操作手册-" + proName + ".doc";
			String filePath = fileWebPath;
			jeFileManager.createFolder("/JE/data/upload/manual/",JEFileType.PLATFORM);
			File file = jeFileManager.readFile(fileWebPath,JEFileType.PLATFORM);
			file.createNewFile();
			Document document = new Document(PageSize.A4);
			// Binds the document to the file stream, so everything added after open() goes into
			// this RTF file; close() at the end finishes the file.
			RtfWriter2.getInstance(document, new FileOutputStream(file));
			document.open();
			document = createDoc(document, proName, versionNum, producer);
			if (headerName != null) {
				HeaderFooter header = new HeaderFooter(new Phrase(headerName), false);
				header.setAlignment(Element.ALIGN_RIGHT);
				document.setHeader(header);
			}

			// The true flag makes the footer show a page number after the empty phrase.
			HeaderFooter footer = new HeaderFooter(new Phrase(""), true);
			footer.setAlignment(Element.ALIGN_RIGHT);
			document.setFooter(footer);
			String menuId = request.getParameter("id");
			// backslashes and quotes in the id are doubled so the value stays inside the SQL literal
			DynaBean rootMenu = serviceTemplate.selectOne("JE_CORE_MENU", "and je_core_menu_id='" + StringUtil.escapeSql(menuId) + "'");
			if (rootMenu != null) {
				Chapter chapter = new Chapter(1);
				String layer = "1";
				// The index and the body both start at layer "1", so an index entry and its body
				// heading get the same number.
				insertIndex(rootMenu, chapter, layer);
				document.add(chapter);
				selMenu(rootMenu, document, layer, request);
			}

			document.close();
			toWrite(jsonBuilder.returnSuccessJson("\"" + fileWebPath + "\""), request, response);
		} catch (Exception e) {
			throw new PlatformException("导出菜单操作文档异常", PlatformExceptionEnum.JE_DOC_EXPORTMENU_ERROR, request, e);
		}
	}

	/**
	 * Only TABLE elements in htmlContent are carried into the Word file; any other markup outside
	 * tables is dropped.
	 */
	@RequestMapping(value = { "/report2word" }, method = { RequestMethod.POST })
	@ResponseBody
	public void report2word(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		String htmlContent = request.getParameter("htmlContent");
		String code = request.getParameter("code");
		String name = request.getParameter("name");
		FileOutputStream fos =null;
		try {
			checkFileNamePart(code);
			// The millisecond suffix gives each export its own file name, even when the same code
			// is exported twice.
			String fileWebPath = "/JE/data/upload/manual/" + code + System.currentTimeMillis() + ".doc";
			String filePath = fileWebPath;
			jeFileManager.createFolder("/JE/data/upload/manual/",JEFileType.PLATFORM);
			File file = jeFileManager.readFile(filePath, JEFileType.PLATFORM);
			file.createNewFile();
			Document document = new Document(PageSize.A4);
			fos = new FileOutputStream(file);
			RtfWriter2.getInstance(document, fos);
			document.open();
			Parser parser = new Parser(htmlContent);
			parser.setEncoding("UTF-8");
			NodeFilter textFilter = new NodeClassFilter(TableTag.class);
			OrFilter orFilter = new OrFilter();
			NodeFilter[] nodeFilters = { textFilter };
			orFilter.setPredicates(nodeFilters);
			NodeList nodeList = parser.extractAllNodesThatMatch(orFilter);
			// 循环所有的节点
			for (int i = 0; i < nodeList.size(); i++) {
				document = loadTable2Word(document, nodeList.elementAt(i), request);
			}

			document.close();
			// fileName always ends in ".doc", so the Word MIME type is picked unless name itself
			// contains ".xls".
			String fileName = name + ".doc";
			String miniType = "";
			if (fileName.indexOf(".xls") != -1) {
				miniType = "application/vnd.ms-excel";
			} else if (fileName.indexOf(".doc") != -1) {
				miniType = "application/msword";
			}
			documentManager.saveDocFile(file, fileWebPath, fileName, miniType, JEFileType.PROJECT, "JE_EXP_REPORTWORD",
					"", "", "");
			toWrite(jsonBuilder.returnSuccessJson("\"" + fileWebPath + "\""), request, response);
		} catch (Exception e) {
			throw new PlatformException("报表转换成WORD文档!", PlatformExceptionEnum.JE_DOC_REPORT2WORD_ERROR, request, e);
		}finally {
			JeFileUtil.closeOutputStream(fos);
		}
	}

	@RequestMapping(value = { "/report2excel" }, method = { RequestMethod.POST })
	@ResponseBody
	public void report2excel(HttpServletRequest request, HttpServletResponse response) {
		String htmlContent = request.getParameter("htmlContent");
		String code = request.getParameter("code");
		String name = request.getParameter("name");
		String fileWebPath = "/JE/data/upload/manual/" + code + System.currentTimeMillis() + ".xls";
		// The workbook is written to the absolute disk path, while the relative fileWebPath is
		// used for the file manager and the JSON reply.
		String webPath = DiskFileUtil.getBasePath(JEFileType.PLATFORM) + fileWebPath;
		jeFileManager.createFolder("/JE/data/upload/manual/",JEFileType.PLATFORM);
		HSSFWorkbook wb = null;
		FileOutputStream fileOut =null;
		try {
			checkFileNamePart(code);
			File file = jeFileManager.readFile(fileWebPath,JEFileType.PLATFORM);
			file.createNewFile();
			wb = new HSSFWorkbook();
			Parser parser = new Parser(htmlContent);
			parser.setEncoding("UTF-8");
			NodeFilter textFilter = new NodeClassFilter(TableTag.class);
			NodeList nodeList = parser.extractAllNodesThatMatch(textFilter);
			// 循环所有的节点
			for (int i = 0; i < nodeList.size(); i++) {
				HSSFSheet sheet = wb.createSheet();
				loadTable2excel(sheet, nodeList.elementAt(i));
			}
			
			fileOut = new FileOutputStream(webPath);
			wb.write(fileOut);
			fileOut.flush();
			String fileName = name + ".xls";
			// The written file is read again through the file manager so that saveDocFile gets the
			// file at its managed path.
			File expFile = jeFileManager.readFile(fileWebPath,JEFileType.PLATFORM);
			String miniType = "";
			if (fileName.indexOf(".xls") != -1) {
				miniType = "application/vnd.ms-excel";
			} else if (fileName.indexOf(".doc") != -1) {
				miniType = "application/msword";
			}
			documentManager.saveDocFile(expFile, fileWebPath, fileName, miniType, JEFileType.PROJECT, "JE_EXP_REPORTEXCEL", "", "", "");
			toWrite(jsonBuilder.returnSuccessJson("\"" + fileWebPath + "\""), request, response);
		} catch (Exception e) {
			throw new PlatformException("报表转换成Excel文档!", PlatformExceptionEnum.JE_DOC_REPORT2EXCEL_ERROR, request, e);
		}finally {
			JeFileUtil.closeOutputStream(fileOut);
		}

	}

	/**
	 * Rejects a name part with '/', '\\' or '\0', so a null part passes and the path keeps a
	 * single segment under the manual folder.
	 */
	private static void checkFileNamePart(String part) {
		if (part != null && (part.indexOf('/') >= 0 || part.indexOf('\\') >= 0 || part.indexOf('\0') >= 0)) {
			throw new IllegalArgumentException("Invalid file name: " + part);
		}
	}

	/**
	 * Copies every byte of the source file into the target file through a channel transfer.
	 */
	private void transferTargetFile(String sourcePath, String targetPath) throws IOException {
		FileChannel in = new FileInputStream(sourcePath).getChannel();
		FileChannel out = new FileOutputStream(targetPath).getChannel();
		in.transferTo(0, in.size(), out);
	}

	/**
	 * Writes one HTML table into a sheet, merging a range for each colspan or rowspan. Two styles
	 * are made: style is set as each cell is written, and tableStyle is applied in a final pass so
	 * the whole covered grid gets borders.
	 */
	private void loadTable2excel(HSSFSheet sheet, Node node) {
		CellStyle style = sheet.getWorkbook().createCellStyle();
		style.setBorderBottom(BorderStyle.THIN); // 下边框
		style.setBorderLeft(BorderStyle.THIN);// 左边框
		style.setBorderTop(BorderStyle.THIN);// 上边框
		style.setBorderRight(BorderStyle.THIN);// 右边框
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);

		CellStyle tableStyle = sheet.getWorkbook().createCellStyle();
		tableStyle.setBorderBottom(BorderStyle.THIN); // 下边框
		tableStyle.setBorderLeft(BorderStyle.THIN);// 左边框
		tableStyle.setBorderTop(BorderStyle.THIN);// 上边框
		tableStyle.setBorderRight(BorderStyle.THIN);// 右边框
		tableStyle.setAlignment(HorizontalAlignment.CENTER);
		tableStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		if (node instanceof TableTag) {
			NodeList trList = node.getChildren();
			Integer curRow = 0; // 当前行
			Integer curColumn = 0;// 当前列
			// 单元格合并记录，如果有待合并行数，需要记录待合并行数、合并单元格终止列数
			HashMap<Integer, String> rowspanMap = new HashMap<Integer, String>();
			Integer maxColumn = 0;// 最大列数
			// Stops two children before the end of the table's child list, so the last two child
			// nodes are never visited.
			for (int i = 0; i < trList.size() - 2; i++) {
				Node tr = trList.elementAt(i);
				if (tr instanceof Tag && "TR".equals(((Tag) tr).getTagName())) {
					NodeList tdList = tr.getChildren();
					// The row is created before it is known whether it holds cells; if it holds
					// none, curRow stays the same and the next TR reuses this index.
					HSSFRow row = sheet.createRow(curRow);
					curColumn = 0;
					boolean flag = false;
					// 要是某一行的数据没有就默认加一行空行
					if (tdList == null) {
						Iterator<Map.Entry<Integer, String>> it = ((HashMap) rowspanMap.clone()).entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, String> entry = it.next();
							String[] counts = entry.getValue().split("-");
							if (Integer.parseInt(counts[0]) - 1 <= 0) {
								rowspanMap.remove(entry.getKey());
							} else {
								rowspanMap.put(entry.getKey(), (Integer.parseInt(counts[0]) - 1) + "-" + counts[1]);
							}
						}
						curRow++;
					} else {
						for (int j = 0; j < tdList.size(); j++) {
							Node td = tdList.elementAt(j);
							if (td instanceof Tag) {
								// Moves past columns taken by rowspans from earlier rows; for
								// example, with {1:"2-3"} a cell arriving at column 1 lands at
								// column 3 and the entry drops to "1-3".
								curColumn = calcCurColumn(rowspanMap, curColumn);
								HSSFCell cell = row.createCell(curColumn);
								cell.setCellValue(StringEscapeUtils.unescapeHtml(td.toPlainTextString().trim()));
								String colspan = ((Tag) td).getAttribute("colspan");
								Integer colspanNum = 0;
								// A colspan of 1 or less, or a missing colspan, leaves the cell
								// one column wide; for colspan 3 the cursor moves 2 further so the
								// next cell starts after the merged block.
								if (StringUtil.isNotEmpty(colspan) && Integer.parseInt(colspan) > 1) {
									colspanNum = Integer.parseInt(colspan) - 1;
									curColumn += colspanNum;
								}
								String rowspan = ((Tag) td).getAttribute("rowspan");
								Integer rowspanNum = 0;
								if (StringUtil.isNotEmpty(rowspan) && Integer.parseInt(rowspan) > 1) {
									rowspanNum = Integer.parseInt(rowspan) - 1;
									// Keyed by the cell's own start column, but the resume column
									// is taken after the colspan shift, so a cell at 1 with
									// colspan 2 and rowspan 3 stores "2-3".
									rowspanMap.put(cell.getColumnIndex(), (Integer.parseInt(rowspan) - 1) + "-" + (curColumn + 1));
								}
								cell.setCellStyle(style);
								if (rowspanNum != 0 || colspanNum != 0) {
									// The merge covers rowspanNum extra rows down and colspanNum
									// extra columns right from the cell's own position.
									CellRangeAddress range = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex() + rowspanNum, cell.getColumnIndex(), cell.getColumnIndex() + colspanNum);
									sheet.addMergedRegion(range);
								}
								flag = true;
								if (curColumn > maxColumn) {
									maxColumn = curColumn * 1;
								}
								curColumn++;
							}
						}
						if (flag) {
							// Columns at or after the row's last cell up to the widest column seen
							// still go through calcCurColumn, so their rowspan counts also drop by
							// one for this row.
							for (int j = curColumn; j <= maxColumn; j++) {
								calcCurColumn(rowspanMap, j);
							}
							curRow++;
						}
					}
				}
			}
			// curColumn here is whatever the last processed row left, so the border pass covers
			// that many columns in each of the curRow rows.
			for (int r = 0; r < curRow; r++) {
				for (int c = 0; c < curColumn; c++) {
					HSSFCell nC = sheet.getRow(r).getCell(c);
					if (nC == null) {
						nC = sheet.getRow(r).createCell(c);
					}
					nC.setCellStyle(tableStyle);
				}
			}
		}
	}

	/**
	 * Gathers each cell's text, images, spans and grid position into CellInfo objects, then builds
	 * one RTF Table placed at each recorded point. It tracks rowspans and skips the last two child
	 * nodes in the same way as loadTable2excel.
	 */
	private Document loadTable2Word(Document doc, Node node, HttpServletRequest request) throws DocumentException, MalformedURLException, IOException, ParserException {
		if (node instanceof TableTag) {
			// 获取当前tag的所有节点
			NodeList trList = node.getChildren();
			Integer curRow = 0; // 当前行
			List<CellInfo> cells = new ArrayList<CellInfo>();
			Table table = null;
			// 单元格合并记录，如果有待合并行数，需要记录待合并行数、合并单元格终止列数
			HashMap<Integer, String> rowspanMap = new HashMap<Integer, String>();
			Integer maxColumn = 0;// 最大列数
			for (int i = 0; i < trList.size() - 2; i++) {
				Node tr = trList.elementAt(i);
				if (tr instanceof Tag && "TR".equals(((Tag) tr).getTagName())) {
					NodeList tdList = tr.getChildren();
					Integer curColumn = 0;// 当前列
					boolean flag = false;
					// 要是某一行的数据没有就默认加一行空行
					if (tdList == null) {
						Iterator<Map.Entry<Integer, String>> it = ((HashMap) rowspanMap.clone()).entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, String> entry = it.next();
							String[] counts = entry.getValue().split("-");
							if (Integer.parseInt(counts[0]) - 1 <= 0) {
								rowspanMap.remove(entry.getKey());
							} else {
								rowspanMap.put(entry.getKey(), (Integer.parseInt(counts[0]) - 1) + "-" + counts[1]);
							}
						}
						curRow++;
					} else {
						for (int j = 0; j < tdList.size(); j++) {
							CellInfo cell = new CellInfo();
							Node td = tdList.elementAt(j);
							if (td instanceof Tag) {
								cell.setContent(StringEscapeUtils.unescapeHtml(td.toPlainTextString().trim()));
								if ("TH".equals(((Tag) td).getTagName())) {
									cell.setIsBold(true);
								} else {
									cell.setIsBold(false);
								}
								// The cell's HTML is parsed again by itself to find any IMG tags
								// nested inside it.
								Parser parser = new Parser(td.toHtml());
								parser.setEncoding("UTF-8");
								NodeFilter imageFilter = new NodeClassFilter(ImageTag.class);
								NodeList nodeList = parser.extractAllNodesThatMatch(imageFilter);
								if (nodeList.size() != 0) {
									for (int imageNum = 0; imageNum < nodeList.size(); imageNum++) {
										ImageTag imgNode = (ImageTag) nodeList.elementAt(imageNum);
										String src = imgNode.getAttribute("src");
										if (!StringUtils.isBlank(src)) {
											Image img = null;
											// A data URI is decoded from the text after "base64,";
											// "data:image/png;base64,AAAA" gives the bytes of
											// "AAAA".
											if (src.startsWith("data:image")) {
												String base64img = src.substring(src.indexOf("base64,") + 7);
												byte[] decode = Base64.decode(base64img);
												img = Image.getInstance(decode);
											} else {
												String realPath = request.getRealPath(src);
												String rootPath = request.getRealPath("/");
												// Any other src is resolved to a disk path and the
												// image is skipped unless its canonical path lies
												// inside the canonical web root, with a separator
												// after the root.
												if (realPath == null || rootPath == null || !new File(realPath).getCanonicalPath().startsWith(new File(rootPath).getCanonicalPath() + File.separator)) {
													continue;
												}
												img = Image.getInstance(realPath);
											}
											// Both dimensions are halved, so a 400x200 image is
											// placed at 200x100.
											img.scaleAbsoluteHeight(img.getScaledHeight() / 2);
											img.scaleAbsoluteWidth(img.getScaledWidth() / 2);
											// Each image found is passed to setImage in turn.
											cell.setImage(img);
										}
									}
								}
								curColumn = calcCurColumn(rowspanMap, curColumn);
								// The row index is stored through setColumn and the column index
								// through setRow; the Point at table placement reads them back in
								// that swapped order, so the two calls must change together.
								cell.setColumn(curRow);
								cell.setRow(curColumn);
								String colspan = ((Tag) td).getAttribute("colspan");
								if (StringUtil.isNotEmpty(colspan) && Integer.parseInt(colspan) > 1) {
									cell.setColspan(Integer.parseInt(colspan));
									curColumn += Integer.parseInt(colspan) - 1;
								}
								String rowspan = ((Tag) td).getAttribute("rowspan");
								if (StringUtil.isNotEmpty(rowspan) && Integer.parseInt(rowspan) > 1) {
									cell.setRowspan(Integer.parseInt(rowspan));
									// Keyed by the start column held in getRow(), taken before the
									// colspan shift, with the resume column taken after it, just
									// as in the Excel version.
									rowspanMap.put(cell.getRow(), (Integer.parseInt(rowspan) - 1) + "-" + (curColumn + 1));
								}
								cells.add(cell);
								flag = true;
								if (curColumn > maxColumn) {
									maxColumn = curColumn * 1;
								}
								curColumn++;
							}
						}
						if (flag) {
							for (int j = curColumn; j <= maxColumn; j++) {
								calcCurColumn(rowspanMap, j);
							}
							curRow++;
						}
					}
				}
			}
			if (cells.size() != 0) {
				CellInfo lastCell = cells.get(cells.size() - 1);
				// Width is the widest column index plus one; height is the last cell's row index
				// plus its rowspan plus one.
				table = new Table(maxColumn + 1, lastCell.getColumn() + lastCell.getRowspan() + 1);
				for (CellInfo cell : cells) {
					Cell wordCell = new Cell(cell.getContent());
					wordCell.setColspan(cell.getColspan());
					wordCell.setRowspan(cell.getRowspan());
					if (cell.getImage() != null) {
						wordCell.addElement(cell.getImage());
					}
					wordCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					wordCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(wordCell, new Point(cell.getColumn(), cell.getRow()));
				}
				doc.add(table);
			}

		}
		return doc;
	}

	/**
	 * Follows the chain of pending rowspans from a column. Each step uses up one row of the entry
	 * it hits and jumps to that entry's resume column, and recursion goes on until the column has
	 * no entry. With {0:"1-1", 1:"2-2"}, column 0 removes key 0 and jumps to 1, then key 1 becomes
	 * "1-2" and the result is 2.
	 */
	private Integer calcCurColumn(Map<Integer, String> rowspanMap, Integer curColumn) {
		if (rowspanMap.get(curColumn) != null) {
			String[] counts = rowspanMap.get(curColumn).split("-");
			if (Integer.parseInt(counts[0]) - 1 <= 0) {
				rowspanMap.remove(curColumn);
			} else {
				rowspanMap.put(curColumn, (Integer.parseInt(counts[0]) - 1) + "-" + counts[1]);
			}
			curColumn = Integer.parseInt(counts[1]);
			curColumn = calcCurColumn(rowspanMap, curColumn);
		}
		return curColumn;
	}

	/**
	 * Adds the cover as chapter 0: the system name in 24pt bold, centered with 160 points above
	 * and 490 below, then the version line and the producer in 8pt italic.
	 */
	private Document createDoc(Document doc, String sysName, String versionNum, String producer) throws DocumentException {
		Chapter chapter = new Chapter(0);
		Font titleFont = FontFactory.getFont("Helvetica-Bold", 24f, Font.BOLD, new Color(0, 0, 0));
		Paragraph title = new Paragraph(sysName);
		title.setAlignment(Paragraph.ALIGN_CENTER);
		title.setFont(titleFont);
		title.setSpacingBefore(160f);
		title.setSpacingAfter(490f);
		chapter.add(title);
		Font versionFont = FontFactory.getFont("Helvetica-Bold", 8f, Font.ITALIC, new Color(0, 0, 0));
		Paragraph versionP = new Paragraph("版本号：" + versionNum);
		versionP.setAlignment(Paragraph.ALIGN_CENTER);
		versionP.setFont(versionFont);
		versionP.setSpacingAfter(30f);
		chapter.add(versionP);
		Font produceFont = FontFactory.getFont("Helvetica-Bold", 8f, Font.ITALIC, new Color(0, 0, 0));
		Paragraph produceP = new Paragraph(producer);
		produceP.setAlignment(Paragraph.ALIGN_CENTER);
		produceP.setFont(produceFont);
		chapter.add(produceP);
		doc.add(chapter);
		return doc;
	}

	/**
	 * Appends one index line per menu, depth first, then recurses into the children found through
	 * SY_PARENT. Children get the layer plus ".1", and the last segment goes up by one after each
	 * child: under "1" they are "1.1", "1.2" and so on.
	 */
	private void insertIndex(DynaBean rootMenu, Chapter index, String layer) throws DocumentException, IOException {
		BaseFont bfChinese = BaseFont.createFont();
		Font indexFont = new Font(bfChinese, 12, Font.NORMAL);
		StringBuffer indexContent = new StringBuffer(layer + "." + rootMenu.getStr("MENU_MENUNAME"));

		// Pads with dots up to a nominal width of 120, counting each name character as two; a
		// 4-character name at layer "1.1" starts at 8 + 4 = 12, so 108 dots are added.
		for (int i = rootMenu.getStr("MENU_MENUNAME").length() * 2 + (layer + ".").length(); i < 120; i++) {
			indexContent.append("·");
		}

		// Every entry ends with the literal "1" in place of a page number.
		indexContent.append("1");
		Paragraph title = new Paragraph(indexContent.toString());
		title.setSpacingAfter(5f);
		title.setFont(indexFont);
		index.add(title);

		String id = rootMenu.getStr("JE_CORE_MENU_ID");
		List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", "and SY_PARENT='" + id + "'");
		if ((menus != null) && (menus.size() > 0)) {
			layer = layer + ".1";
			for (DynaBean menu : menus) {
				insertIndex(menu, index, layer);

				String[] layArr = layer.split("\\.");
				Integer newNum = Integer.parseInt(layArr[(layArr.length - 1)]) + 1;
				layArr[(layArr.length - 1)] = newNum.toString();
				layer = StringUtils.join(layArr, '.');
			}
		}
	}

	/**
	 * Writes the body for a menu and its children, depth first, using the same numbering as
	 * insertIndex: a bold 14pt heading, then the content chosen by MENU_NODEINFOTYPE.
	 */
	private void selMenu(DynaBean rootMenu, Document doc, String layer, HttpServletRequest request) throws DocumentException, IOException, ParserException {
		BaseFont bfChinese = BaseFont.createFont();

		Paragraph title = new Paragraph(layer + "." + rootMenu.getStr("MENU_MENUNAME"));
		Font titleFont = new Font(bfChinese, 14, Font.BOLD);
		title.setFont(titleFont);
		title.setAlignment(Paragraph.ALIGN_LEFT);
		doc.add(title);

		// "MT" menus take their help from the function record whose code is in MENU_NODEINFO; each
		// tag in the unescaped help HTML goes through html2doc.
		if (rootMenu.getStr("MENU_NODEINFOTYPE").equals("MT")) {
			String funcCode = rootMenu.getStr("MENU_NODEINFO");
			DynaBean funcInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", "and FUNCINFO_FUNCCODE='" + funcCode + "'");
			if (funcInfo != null) {
				String helpInfo = readHtml(funcInfo);
				if (StringUtil.isNotEmpty(helpInfo)) {
					helpInfo = HtmlUtils.htmlUnescape(helpInfo);
					Parser parser = new Parser(helpInfo);
					parser.setEncoding("UTF-8");
					NodeFilter textFilter = new NodeClassFilter(TagNode.class);
					NodeList nodeList = parser.extractAllNodesThatMatch(textFilter);
					for (int i = 0; i < nodeList.size(); i++) {
						html2doc(doc, nodeList.elementAt(i), null, null, request);
					}
				}
			}
		} else if (rootMenu.getStr("MENU_NODEINFOTYPE").equals("MENU")) {
			Font infoFont = new Font(bfChinese, 8, Font.NORMAL);
			Paragraph info = null;
			if(rootMenu.getStr("MENU_HELP") != null){
				info = new Paragraph(rootMenu.getStr("MENU_HELP"));
			}else{
				info = new Paragraph("暂无内容...");
			}
			
			info.setFont(infoFont);
			info.setAlignment(Paragraph.ALIGN_LEFT);
			doc.add(info);
		} else {
			Paragraph info = new Paragraph("暂无内容...");
			Font infoFont = new Font(bfChinese, 8, Font.NORMAL);
			info.setFont(infoFont);
			info.setAlignment(Paragraph.ALIGN_LEFT);
			doc.add(info);
		}

		String id = rootMenu.getStr("JE_CORE_MENU_ID");
		List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", "and SY_PARENT='" + id + "'");
		if ((menus != null) && (menus.size() > 0)) {
			layer = layer + ".1";
			for (DynaBean menu : menus) {
				selMenu(menu, doc, layer, request);

				String[] layArr = layer.split("\\.");
				Integer newNum = Integer.parseInt(layArr[(layArr.length - 1)]) + 1;
				layArr[(layArr.length - 1)] = newNum.toString();
				layer = StringUtils.join(layArr, '.');
			}
		}
	}

	private String readHtml(DynaBean funcInfo) {
		return funcInfo.getStr("FUNCINFO_HELP");
	}

	/**
	 * Turns one HTML node into document content: a heading, a paragraph, an image, or a table.
	 * Other node types add nothing.
	 */
	private Document html2doc(Document doc, Node node, Chapter chapter, Integer pIndex, HttpServletRequest request) throws DocumentException, IOException {
		BaseFont bfChinese = BaseFont.createFont();

		if (node instanceof HeadingTag) {
			String tagName = ((HeadingTag) node).getTagName();
			// The level comes from the tag name after its first character, and the font is 13
			// minus it: H1 gives 12pt and H3 gives 10pt.
			Integer tagNum = Integer.parseInt(tagName.substring(1));
			Font titleFont = new Font(bfChinese, 13 - tagNum, Font.BOLD);
			Paragraph title = new Paragraph(StringEscapeUtils.unescapeHtml(node.toPlainTextString()));
			title.setFont(titleFont);
			doc.add(title);
		} else if ((node instanceof ParagraphTag) || (node instanceof Div)) {
			Font titleFont = new Font(bfChinese, 8, Font.NORMAL);
			Paragraph title = new Paragraph(StringEscapeUtils.unescapeHtml(node.toPlainTextString()));
			title.setAlignment(Paragraph.ALIGN_LEFT);
			title.setFont(titleFont);
			doc.add(title);
		} else if (node instanceof ImageTag) {
			ImageTag imagenode = (ImageTag) node;
			String src = imagenode.getAttribute("src");
			// The src is turned into a disk path through the request and the image is halved in
			// both dimensions, as in the report export.
			Image img = Image.getInstance(request.getRealPath(src));
			img.scaleAbsoluteHeight(img.getScaledHeight() / 2);
			img.scaleAbsoluteWidth(img.getScaledWidth() / 2);
			doc.add(img);
		} else if (node instanceof TableTag) {
			// 获取当前tag的所有节点
			NodeList trList = node.getChildren();
			Integer curRow = 0; // 当前行
			List<CellInfo> cells = new ArrayList<CellInfo>();
			Table table = null;
			// This table path keeps no rowspan map, so later cells are not moved past columns held
			// by rowspans from earlier rows.
			for (int i = 0; i < trList.size(); i++) {
				Node tr = trList.elementAt(i);
				if (tr instanceof Tag && "TR".equals(((Tag) tr).getTagName())) {
					NodeList tdList = tr.getChildren();
					Integer curColumn = 0;
					boolean flag = false;
					for (int j = 0; j < tdList.size(); j++) {
						CellInfo cell = new CellInfo();
						Node td = tdList.elementAt(j);
						if (td instanceof Tag) {
							cell.setContent(StringEscapeUtils.unescapeHtml(td.toPlainTextString().trim()));
							if ("TH".equals(((Tag) td).getTagName())) {
								cell.setIsBold(true);
							} else {
								cell.setIsBold(false);
							}
							cell.setColumn(curRow);
							cell.setRow(curColumn);
							String colspan = ((Tag) td).getAttribute("colspan");
							if (StringUtil.isNotEmpty(colspan)) {
								cell.setColspan(Integer.parseInt(colspan));
								curColumn += Integer.parseInt(colspan) - 1;
							}
							String rowspan = ((Tag) td).getAttribute("rowspan");
							if (StringUtil.isNotEmpty(rowspan)) {
								cell.setRowspan(Integer.parseInt(rowspan));
							}
							cells.add(cell);
							flag = true;
							curColumn++;
						}
					}
					if (flag) {
						curRow++;
					}
				}
			}
			if (cells.size() != 0) {
				CellInfo lastCell = cells.get(cells.size() - 1);
				// Sized from the last cell only: its column index plus one gives the width and its
				// row index plus one the height, with positions stored in the same swapped order
				// as loadTable2Word.
				table = new Table(lastCell.getRow() + 1, lastCell.getColumn() + 1);
				for (CellInfo cell : cells) {
					Cell wordCell = new Cell(cell.getContent());
					wordCell.setColspan(cell.getColspan());
					wordCell.setRowspan(cell.getRowspan());
					wordCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					wordCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(wordCell, new Point(cell.getColumn(), cell.getRow()));
				}
				doc.add(table);
			}
		}
		return doc;
	}
}
