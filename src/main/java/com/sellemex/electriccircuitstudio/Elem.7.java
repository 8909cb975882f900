package com.sellemex.electriccircuitstudio;

import android.graphics.Paint;
import android.graphics.Rect;
import java.util.List;

public class Elem {
	private StringBuffer name;
	private int rotation;
	private boolean flip, selected;
	private Pos pos;
	private int wp[];
	private List<Sub> subelements;
	private boolean temporaryDisplayLabels;

	// Allocate labels, create boxes for measuring text and params and set their layout.
	// If subInput is specified then the labels are created only for the given subelement subInput
	public void createLabels(Sub subInput, boolean resetRotPos, boolean resetMeasText, boolean resetGraph, boolean invalidateCanvas) {
		Pos dp = new Pos(), lp = new Pos(), pp = new Pos(), c1 = new Pos(), c2 = new Pos();
		int r, b, rotDialog, labelX, labelY, libRot;
		// Only indexes 0 to 3 are read below. The table repeats every four entries.
		int anchMap[] = {0x2,0x3,0x6,0x5, 0x2,0x3,0x6,0x5, 0x2,0x3,0x6,0x5};  // box anchor positions for labels of wires
		LibraryConstant lc;
		for(Sub subelement : subelements) {
			if(subInput != null && subelement != subInput)
				continue;
			if(!subelement.isLabel())
				continue;
			if((lc = subelement.getLibraryConstant()) == null)
				continue;
			if(subelement.isMeasuring() && resetGraph)
				subelement.resetGraphBitmap();
			float bs = subelement.getScaleNumber();
			// Any rotation other than a right angle is logged and laid out as rotation 0. For
			// example, rotation 270 with flip gives r = 7.
			if(rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
				Glob.circuit.writeLog("Elem", "Wrong element rotation in createLabels()");
				r = 0;
			} else r = rotation / 90;
			if(flip) r += 4;  // indexes 4 to 7 are for the mirrored element
			if(!resetRotPos) rotDialog = subelement.getRotDialog();
			else {
				subelement.setRotation("0");
				subelement.setRotDialog(0);
				rotDialog = 0;
			}
			if(isWire()) {
				// The wire's direction runs from its first point (wp[0], wp[1]) to its second
				// point (wp[2], wp[3]). Only its sign along each axis chooses the anchor.
				dp.x = wp[2]-wp[0]; dp.y = wp[3]-wp[1];
				// This clears the element's own field, not a local, so flip reads false in the
				// branches below and after this method returns.
				flip = false;   // a wire is never mirrored
				// These are default offsets; the direction branches below overwrite some or all of
				// them.
				labelX = -1; labelY = -5;
				if(subelement.isCurrent()) {
					if(dp.x == 0 && dp.y > 0) { b = anchMap[0]; labelX = 5; labelY = 1; } // vertical wire pointing down, measures current
					else if(dp.x == 0 && dp.y < 0) { b = anchMap[2]; labelX = -5; labelY = -1; } // vertical wire pointing up, measures current
					else if(dp.x > 0 && dp.y == 0) { if(flip) { b = anchMap[1]; labelY = 5; } else { b = anchMap[3]; labelX = 1; } } // horizontal wire pointing right, measures current
					else { if(!flip) { b = anchMap[1]; labelY = 5; } else { b = anchMap[3]; labelX = 1; } } // else: other direction, measures current
				} else {
					if(dp.x == 0 && dp.y > 0) { b = anchMap[1]; labelX = -5; labelY = 1; } // vertical wire pointing down, measures voltage
					else if(dp.x == 0 && dp.y < 0) { b = anchMap[3]; labelX = 5; labelY = -1; } // vertical wire pointing up, measures voltage
					else if(dp.x > 0 && dp.y == 0) { if(flip) b = anchMap[2]; else { b = anchMap[0]; labelX = 1; labelY = 5; } } // horizontal wire pointing right, measures voltage
					else { if(!flip) b = anchMap[2]; else { b = anchMap[0]; labelX = 1; labelY = 5; } } // else: other direction, measures voltage
				}
				libRot = 0;
			} else {
				// Only for textbox: the label is shifted by the values of 'Shift in x' and 'Shift in y'
				if(name.toString().equals("Textbox")) {
					double dxShift, dyShift;
					Sub st = getSubOfName("Shift in x"), tt = getSubOfName("Shift in y");
					if(st != null && st.getValue() != null && st.getUnit() != null && tt != null && tt.getValue() != null && tt.getUnit() != null) {
						// The exponent is order*3 - 15. An order of 5 gives a factor of 1, and
						// each order step scales by 1000. Order 5 with value "12" shifts by 12.
						dxShift = Math.pow(10, Glob.getUnitOrderFromUnit(st.getUnit().toString())*3 - 15) * Glob.atof(st.getValue().toString());  // shiftX value
						dyShift = Math.pow(10, Glob.getUnitOrderFromUnit(tt.getUnit().toString())*3 - 15) * Glob.atof(tt.getValue().toString());  // shiftY value
					} else dxShift = dyShift = 0;
					// The int cast truncates toward zero, so a shift of -2.7 becomes -2.
					lp.x = lc.getX()[r] + (int)dxShift; lp.y = lc.getY()[r] + (int)dyShift;  // label is shifted relative to the template
				} else {
					lp.x = lc.getX()[r]; lp.y = lc.getY()[r];
				}
				pp.x = 0; pp.y = 0;
				// The library offsets are indexed by r, which already includes the flip, so this
				// call passes false and only rotates.
				lp = clockwiseRotFlipPoint(lp, pp, rotation, false);   // rotation around the element origin
				labelX = lp.x; labelY = lp.y;
				b = lc.getAnch()[r];
				libRot = lc.getR()[r];
			}
			// Replace the default anchor by the alignment chosen in the dialog
			if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Center"))
				b = 0;
			else if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Right"))
				b = 8;
			else if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Left"))
				b = 7;

			// left_x, top_y - label point, moved below to the top left corner of the box according to the anchor
			float left_x = labelX; subelement.setX(left_x);
			float top_y = labelY; subelement.setY(top_y);
			subelement.setAnch(b);
			// The total rotation stays below 360 for non-negative inputs. For example, dialog 270
			// plus library 180 gives 450 % 360 = 90.
			int r2 = (rotDialog + libRot) % 360;
			subelement.setRotTotal(r2);    // total rotation
			if(subelement.getRoundedBox() != null && subelement.getRoundedBox().toString().equals("yes"))
				subelement.setBoxRadius(20 * bs);
			else
				subelement.setBoxRadius(0);

			subelement.getTextItem().getPaint().setColor(subelement.getLabelColorNumber());
			subelement.getTextItem().getPaint().setTextSize(45 * bs);
			// Label text: reference designator, parameter value with unit prefix or plain text
			if(subelement.isRefdes())
				subelement.getTextItem().setText(subelement.getDenotation().toString()+subelement.getDesignation().toString());
			else if(subelement.getType() != null && subelement.getUnit() != null && (subelement.getType().toString().equals("label-param") || subelement.getType().toString().equals("label-param-custom") || subelement.getType().toString().equals("label-model-param-custom")))
				subelement.getTextItem().setText(subelement.getValue().toString()+Glob.getUnitPrefixFromUnit(subelement.getUnit().toString()));
			else if(subelement.isMeasuring() && resetMeasText && subelement.getText() != null)
				subelement.getTextItem().setText(subelement.getText().toString());
			else if(!subelement.isMeasuring() || resetMeasText) {
				if(subelement.getText() != null)
					subelement.getTextItem().setText(subelement.getText().toString());
				else
					Glob.circuit.writeLog("Elem", "Wrong text item in createLabels()");
			}
			Rect bounds = new Rect();
			float corr;
			// The box is sized for the longest possible reading rather than the current text.
			// Precision 4 measures "0000-.mV".
			if(subelement.isMeasuring() && Glob.precision > 2) {  // reserve enough size for maximum-length measuring text
				String text = "";
				for(int _p2=0; _p2<Glob.precision; _p2++ )
					text += "0";
				text += "-.mV";
				subelement.getTextItem().getPaint().getTextBounds(text, 0, text.length(), bounds);
				corr = bounds.width();
			} else {
				// The text has no leading or trailing whitespace exactly when it is unchanged by
				// trim().
				if(subelement.getTextItem().getText().trim().equals(subelement.getTextItem().getText())) {
					subelement.getTextItem().getPaint().getTextBounds(subelement.getTextItem().getText(), 0, subelement.getTextItem().getText().length(), bounds);
					corr = bounds.width();
				} else {  // getTextBounds() ignores leading and trailing spaces, so the text is enclosed in 'x' characters
					subelement.getTextItem().getPaint().getTextBounds("x", 0, 1, bounds); float fix = bounds.width();
					subelement.getTextItem().getPaint().getTextBounds("x" + subelement.getTextItem().getText() + "x", 0, subelement.getTextItem().getText().length() + 2, bounds);
					// If "x" is 20 wide and "x  ab x" is 110 wide, the text width is 110 - 40 =
					// 70.
					corr = bounds.width() - 2 * fix;
				}
			}
			subelement.getTextItem().getPaint().getTextBounds("R", 0, 1, bounds);
			// Height is taken from 'R' for every text, so all labels of the same size get equal
			// box heights.
			float corr2 = bounds.height();   // text height measured on 'R'
			float marg = (name.toString().equals("Textbox") ?Glob.textBoxMargins : Glob.boxMargins) * bs/2;   // half of the box margins
			float width, height;
			float adjust = 10;
			float h2 = 12;
			if(subelement.isMeasuring()) {     // minimum width of box for measuring, else width from text
				// For corr 100, marg 5 and bs 1, the width is 100 + (5 + 10) * 2 = 130.
				width = corr + (marg + adjust * bs) * 2;
				// The negated comparison also replaces a NaN width with the minimum.
				if(!(width > Glob.BOX_WIDTH * bs)) width = Glob.BOX_WIDTH * bs;
			} else {
				width = corr + (marg + adjust * bs) * 2;
			}
			// The measured text height is used only when it exceeds the minimum text height.
			// Otherwise the box keeps the fixed minimum.
			if(name.toString().equals("TextBox") || corr2 > Glob.BOX_TEXT_HEIGHT * bs)
				height = corr2 + (marg + h2 * bs) * 2;
			else height = (marg + h2 * bs) * 2 + Glob.BOX_TEXT_HEIGHT * bs;
			// This moves the label point to a box corner. Anchors: 0 centre, 1 top centre, 2
			// top-left, 3 top-right, 4 bottom centre, 5 bottom-left, 6 bottom-right, 7
			// middle-left, 8 middle-right. Unknown values fall back to centre. The text baseline
			// is the same in every case.
			switch(b) {
				default: case 0x0: {
					left_x -= width / 2;
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x1: {
					left_x -= width / 2;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x2: {
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x3: {
					left_x -= width;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX(width - (marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x4: {
					left_x -= width / 2; top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x5: {
					top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x6: {
					left_x -= width;
					top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX(width - (marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x7: {
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x8: {
					left_x -= width;
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX((width - (marg + adjust * bs) / 2));
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
			}
			// The box is stored relative to the element origin, before the shift and the element
			// position are added.
			subelement.setBoxLeft(left_x); subelement.setBoxTop(top_y); subelement.setBoxWidth(width); subelement.setBoxHeight(height);
			if(resetRotPos) {
				// A rotation/position reset also drops any shift the user dragged the label by.
				subelement.setXShift(0); subelement.setYShift(0); subelement.setShift("(0 0)");
				if(getName().equals("Custom element"))
					setCustomParameters(subelement.getTitle().toString());
			}

			// Boundaries of the rotated box in absolute coordinates (from canvas origin)
			pp.x = labelX - Math.round(left_x); pp.y = labelY - Math.round(top_y);
			c1.x = 0; c1.y = 0;
			c2.x = Math.round(width); c2.y = Math.round(height);
			c1 = clockwiseRotFlipPoint(c1, pp, (rotation + r2) % 360, false);
			c2 = clockwiseRotFlipPoint(c2, pp, (rotation + r2) % 360, false);
			c1.x = c1.x + Math.round(left_x) + subelement.getXShift() + pos.x;
			c2.x = c2.x + Math.round(left_x) + subelement.getXShift() + pos.x;
			c1.y = c1.y + Math.round(top_y) + subelement.getYShift() + pos.y;
			c2.y = c2.y + Math.round(top_y) + subelement.getYShift() + pos.y;
			// Rotation can swap corner order, so min/max keeps left <= right and top <= bottom.
			subelement.setAbsBounds(Math.min(c1.x, c2.x), Math.min(c1.y, c2.y), Math.max(c1.x, c2.x), Math.max(c1.y, c2.y));
			// Show/hide the parts of the label
			subelement.setIndicatorVisibility(false);
			subelement.setRectBoxVisibility(false);
			subelement.setTextItemVisibility(false);
			subelement.setRectFrameVisibility(false);
			subelement.setRectSelectVisibility(false);
			subelement.setCursor1Visibility(false);
			subelement.setCursor2Visibility(false);
			if(subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("yes"))
				subelement.setIndicatorVisibility(true);
			if(subelement.getShowBox() != null && subelement.getShowBox().toString().equals("yes"))
				subelement.setRectBoxVisibility(true);
			if(subelement.getShowText() != null && subelement.getShowText().toString().equals("yes"))
				subelement.setTextItemVisibility(true);
			if(name.toString().equals("Textbox"))
				subelement.setTextItemVisibility(true);
			// measuring values frame visibility
			if(subelement.getShowGraph() != null && subelement.getShowGraph().toString().equals("yes")) {
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// A plot gets a frame only when the indicator is explicitly "no". A missing indicator
			// setting does not qualify.
			if(subelement.getShowPlot() != null && subelement.getShowPlot().toString().equals("yes") && (subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("no"))) {   // plotting without indicator is shown with frame
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// Labels of the selected element
			if(selected && subelement.getEditable().toString().equals("yes") && ((!subelement.isMeasuring()) ||    // not measuring
					(!Glob.disableNonactiveLabels && (!Glob.disableLabelsInRestricted || Glob.mode.equals("Normal"))) ||
					(subelement.getShowText() != null && subelement.getShowText().toString().equals("yes")) ||
					(subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("yes")) ||
					(subelement.getShowGraph() != null && subelement.getShowGraph().toString().equals("yes")) ||
					(subelement.getShowPlot() != null && subelement.getShowPlot().toString().equals("yes"))))
			{
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			if(temporaryDisplayLabels) {  // labels shown temporarily
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// Cursor
			if(subelement.getCursor1() != null && subelement.getCursor1().toString().equals("yes"))
				subelement.setCursor1Visibility(true);
			if(subelement.getCursor2() != null && subelement.getCursor2().toString().equals("yes"))
				subelement.setCursor2Visibility(true);
			// Labels selection
			if(subelement.getSelected() && subelement.getEditable().toString().equals("yes"))
				subelement.setRectSelectVisibility(true);
			// Ohmmeter, Voltmeter, Ammeter: these sub-elements are always hidden
			if(name.toString().equals("Ohmmeter") && (subelement.getName().toString().equals("pin-1-ohmmeter-I") || subelement.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			} else if(name.toString().equals("Voltmeter") && subelement.getName().toString().equals("pin-1-2-voltmeter-Vdiff")) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			} else if(name.toString().equals("Ammeter") && subelement.getName().toString().equals("pin-1-ammeter-I")) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			}
			// The canvas is invalidated once per laid-out label, not once per call.
			if(invalidateCanvas)
				subelement.getMainCanvas().invalidate();
		}
	}
}
