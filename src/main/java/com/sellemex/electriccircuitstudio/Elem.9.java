package com.sellemex.electriccircuitstudio;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Elem
{
	private Pos pos; //abs. pos. of element
	private int rotation; //only [0,90,180,270]
	private boolean flip;
	private int[][] relBounds; //rel. minX, minY, maxX, maxY (also for wire); //for each canvas in case of wire
	private int[][] absBounds; //abs. minX, minY, maxX, maxY (also for wire); //for each canvas in case of wire
	private boolean itIsWire;
	private int wCount;
	private int[] wp; //rel.points for wire: x1,y1,x2,y2,etc
	private int[] absWp; //abs.points for wire: x1,y1,x2,y2,etc
	
	private View mainCanvas; //reference to the first canvas view
	private View mainCanvas2; //reference to the second canvas view
	private View mainCanvas3; //reference to the third canvas view
	private RelativeLayout mainCanvasWebView; //reference to the web view layout
	
	private StringBuffer name;
	private List<Sub> subelements;
		
	private int pinCount;
	private Pin[] pinArrayStatic; //rel. pins config. in right size
	private Pin[] pinArray; //rel. & abs. pins config. in right size
	private int[] pinPosX; //abs values
	private int[] pinPosY; //abs values
	
	//general
	public void flip(boolean blankLabels)
	{
		// Wires and textboxes are never flipped.
		if(isWire() == true) return;
		if((getName().equals("Textbox")))
			return;
		
		//flip
		if(flip == true)
			flip = false;
		else
			flip = true;
		// Pins leave the junctions at their old absolute positions and rejoin at the new ones.
		// Swapping these steps would leave junctions pointing at stale positions.
		removePinsFromJunctions(); //remember, that works only with setting pins rel/abs pos. for current orientation (flip, rotation)
		setRelPinsPos(); //set rel. pins pos. for current flip and rotation
		setAbsPinsPosFromRel(); //set abs pins pos. for current pos.
		addPinsToJunctions();
		processAndPaintSubelements(null, blankLabels, false, false);
		
		//paint
		if(getName().equals("Advanced text"))
			mainCanvasWebView.invalidate();
		else
			mainCanvas.invalidate();
		if(isWire() == true)
		{
			mainCanvas2.invalidate();
			mainCanvas3.invalidate();
		}
		circuitMainCanvasInvalidate();
		Glob.checkProgram("Flip");
		return;
	}
	public void setAbsPinsPosFromRel()
	{
		int i = 0;
		while(i < pinCount)
		{
			pinPosX[i] = pos.x + pinArray[i].getRelPos().x;
			pinPosY[i] = pos.y + pinArray[i].getRelPos().y;
			i++;
		}
		return;
	}
	public void setRelPinsPos()
	{
		int i = 0;
		Pos pivot = new Pos(); //it means pivot in local coordinates
		pivot.x = 0; 
		pivot.y = 0;
		while(i < pinCount)
		{
			// Pins are always rebuilt from pinArrayStatic, not from their current relative
			// positions, so repeated flips and rotations never compound.
			pinArray[i].setRelPos(clockwiseRotFlipPoint(pinArrayStatic[i].getRelPos(), pivot, rotation, flip));
			pinArray[i].setNumRelPos(clockwiseRotFlipPoint(pinArrayStatic[i].getNumRelPos(), pivot, rotation, flip));
			// A quarter turn swaps a pin's horizontal and vertical orientation; half turns keep
			// it.
			if(rotation == 90 || rotation == 270)
				pinArray[i].setHoriz(!pinArrayStatic[i].getHoriz());
			else
				pinArray[i].setHoriz(pinArrayStatic[i].getHoriz());
			i++;
		}
		return;
	}
	public Pos clockwiseRotFlipPoint(Pos p, Pos pivot, int rot, boolean horizFlip)
	{
		Pos newP = new Pos();
		int c, s, x1, y1, x2, y2;
		Pos toRot = new Pos();
		
		// Flip mirrors x before rotation, so a flipped element is mirrored in its own frame and
		// then turned. With y growing downwards the matrix below turns clockwise on screen.
		x1 = p.x;
		y1 = p.y;
		if(horizFlip == true)
			x1 = -x1;

		toRot.x = x1;
		toRot.y = y1;

		if(rot == 0) {c = 1; s = 0;}
		else
			if(rot == 90) {c = 0; s = 1;}
			else
				if(rot == 180) {c = -1; s = 0;}
				else
					if(rot == 270) {c = 0; s = -1;}
					else
					{
						Glob.circuit.writeLog("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");
						c = 1; s = 0;
					}		

		//calculate
		x2 = (toRot.x - pivot.x) * c - (toRot.y - pivot.y) * s + pivot.x;
		// Example: (2,1) at rot 90 gives (-1,2); with flip it gives (-1,-2). An angle outside
		// 0/90/180/270 is logged and treated as 0.
		y2 = (toRot.x - pivot.x) * s + (toRot.y - pivot.y) * c + pivot.y;

		newP.x = x2;
		newP.y = y2;
		return newP;
	}
	Pos relToAbs(Pos relP) //only rotation and flip
	{
		Pos p, pivot;
		p = new Pos();
		pivot = new Pos();

		pivot.x = 0;
		pivot.y = 0;
		p = clockwiseRotFlipPoint(relP, pivot, rotation, flip);
		p.x = Math.round(pos.x + p.x);
		p.y = Math.round(pos.y + p.y);
		return p;
	}	
	/**
	 * Rotating both corners can swap min and max, so they are sorted again. Example: rel
	 * (-2,-1)-(3,4) at 90 becomes (1,-2) and (-4,3), giving min (-4,-2) and max (1,3).
	 */
	public void setAbsBoundsFromRel()
	{
		int i, maxi;
		Pos p1, p2, pMax, pMin;
		p1 = new Pos();
		p2 = new Pos();
		pMin = new Pos();
		pMax = new Pos();

		// A wire keeps one bounds row per canvas, three in all; other elements use row 0 only.
		if(isWire()) maxi = 3; //for wire each canvas can have different bounds
		else maxi = 1;

		for(i=0; i<maxi; i++) 
		{
			p1.x = relBounds[i][0];
			p1.y = relBounds[i][1];
			p2.x = relBounds[i][2];
			p2.y = relBounds[i][3];
			p1 = relToAbs(p1);
			p2 = relToAbs(p2);
			pMin.x = Math.min(p1.x, p2.x);
			pMax.x = Math.max(p1.x, p2.x);
			pMin.y = Math.min(p1.y, p2.y);
			pMax.y = Math.max(p1.y, p2.y);
			absBounds[i][0] = pMin.x;
			absBounds[i][1] = pMin.y;
			absBounds[i][2] = pMax.x;
			absBounds[i][3] = pMax.y;
		}
		return;
	}
	/**
	 * canvasNumber is 1-based, 1..3. Any other value is logged and treated as 1.
	 */
	public void getBounds(Pos pMin, Pos pMax, int canvasNumber, boolean abs)
	{
		if((canvasNumber != 1) && (canvasNumber != 2) && (canvasNumber != 3))
		{
			Glob.circuit.writeLog("Elem", "Wrong canvas number in getBounds()");
			canvasNumber = 1;
		}
		if(abs == true) //calculate absolute bounds
		{
			pMin.x = absBounds[canvasNumber-1][0];
			pMin.y = absBounds[canvasNumber-1][1];
			pMax.x = absBounds[canvasNumber-1][2];
			pMax.y = absBounds[canvasNumber-1][3];
		}
		else //calculate relative bounds
		{
			pMin.x = relBounds[canvasNumber-1][0];
			pMin.y = relBounds[canvasNumber-1][1];
			pMax.x = relBounds[canvasNumber-1][2];
			pMax.y = relBounds[canvasNumber-1][3];				
		}
		return;
	}	
	public void getAllCanvasesAbsBounds(Pos pMin, Pos pMax)
	{
		// For a wire the result is the union of all three canvas rows.
		if(isWire())
		{
			pMin.x = Math.min(absBounds[0][0], absBounds[1][0]);
			pMin.x = Math.min(pMin.x, absBounds[2][0]);
			pMin.y = Math.min(absBounds[0][1], absBounds[1][1]);
			pMin.y = Math.min(pMin.y, absBounds[2][1]);
			pMax.x = Math.max(absBounds[0][2], absBounds[1][2]);
			pMax.x = Math.max(pMax.x, absBounds[2][2]);
			pMax.y = Math.max(absBounds[0][3], absBounds[1][3]);
			pMax.y = Math.max(pMax.y, absBounds[2][3]);			
		}
		else
		{
			pMin.x = absBounds[0][0];
			pMin.y = absBounds[0][1];
			pMax.x = absBounds[0][2];
			pMax.y = absBounds[0][3];
		}		
		return;
	}
	/**
	 * With no counted label, pMin stays at MAX_VALUE and pMax at MIN_VALUE, so callers see pMin >
	 * pMax.
	 */
	public void getAllLabelsAbsBounds(Pos pMin, Pos pMax)
	{
		Pos subMin = new Pos();
		Pos subMax = new Pos();

		pMin.x = Integer.MAX_VALUE;
		pMin.y = Integer.MAX_VALUE;

		pMax.x = Integer.MIN_VALUE;
		pMax.y = Integer.MIN_VALUE;
		for(Sub s: subelements)
		{
			// Value labels of meters are kept out of the label bounds.
			if(s.isLabel() == false) continue;
			if((name.toString().equals("Ohmmeter")) && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) continue;

			if((name.toString().equals("Voltmeter")) && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff"))) continue;

			if((name.toString().equals("Ammeter")) && 
				(s.getName().toString().equals("pin-1-ammeter-I"))) continue;

			s.getAbsBounds(subMin, subMax);
			
			if(subMin.x < pMin.x) pMin.x = subMin.x;
			if(subMin.y < pMin.y) pMin.y = subMin.y;
			if(subMax.x > pMax.x) pMax.x = subMax.x;
			if(subMax.y > pMax.y) pMax.y = subMax.y;		
		}
		return;
	}
	
	public int[] getAbsWirePoints()
	{
		return absWp;
	}	
	/**
	 * Always copies all eight coordinates, so wp and absWp need at least eight entries.
	 */
	public void setAbsWirePointsFromRel()
	{
		absWp[0] = wp[0] + pos.x; 
		absWp[1] = wp[1] + pos.y;
		absWp[2] = wp[2] + pos.x; 
		absWp[3] = wp[3] + pos.y;
		absWp[4] = wp[4] + pos.x; 
		absWp[5] = wp[5] + pos.y;
		absWp[6] = wp[6] + pos.x; 
		absWp[7] = wp[7] + pos.y;
		return;
	}
	public boolean setWirePointsFromSub()
	{
		//get main sub
	  	Sub s_main = null;
		Pattern pattern;
		Matcher matcher;
		
		if(isWire() == false) return false;
	  	s_main = getSubOfType("Main");
	  	if(s_main == null || s_main.getPoints() == null)
	  	{
			Glob.circuit.writeLog("Elem", "Warning: wire points were not found in setWirePointsFromSub()");
	  		return false;
	  	}
	  	// Expected form "(wCount)(x1 y1)(x2 y2)(x3 y3)(x4 y4)", e.g. "(2)(0 0)(20 0)(20 30)(0 0)".
	  	// The count takes no sign and all four points must be present.
	  	pattern = Pattern.compile("[(](\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
	    matcher = pattern.matcher(s_main.getPoints().toString());
	    if (matcher.matches()) //Main points (wCount)(x1 y1)(x2 y2)(x3 y3)(x4 y4)
	    {
	  		wCount = Glob.atoi(matcher.group(1)); 
	  		wp[0] = Glob.atoi(matcher.group(2));
	  		wp[1] = Glob.atoi(matcher.group(3));
	  		wp[2] = Glob.atoi(matcher.group(4));
	  		wp[3] = Glob.atoi(matcher.group(5));
	  		wp[4] = Glob.atoi(matcher.group(6));
	  		wp[5] = Glob.atoi(matcher.group(7));
	  		wp[6] = Glob.atoi(matcher.group(8));
	  		wp[7] = Glob.atoi(matcher.group(9));
	  		setAbsWirePointsFromRel();
	    }
	    // When the text does not match, wp keeps its old values and the existing wCount is
	    // checked. An out-of-range count is reset to 1 even though wp was already overwritten.
	    if((wCount < 1) || (wCount > 3))
	    {
	    	wCount = 1;
			Glob.circuit.writeLog("Elem", "Warning: wrong number of wCount in setWirePointsFromSub()");
	  		return false;
	    }
	    return true;
	}		
	/**
	 * Points are stored relative to posA, so the first point is always (0,0) and unused trailing
	 * points are zeroed. Example: A(10,10), B(30,10), D(30,40) with count 2 stores "(2)(0 0)(20
	 * 0)(20 30)(0 0)". Any other count changes nothing.
	 */
	public void setWirePointsFromRouting(int newWCount, Pos posA, Pos posB, Pos posC, Pos posD)
	{
		//modify positions
		if(newWCount == 1)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			wp[2] = posD.x - posA.x;
			wp[3] = posD.y - posA.y;
			//second k*n
			wp[4] = 0;
			wp[5] = 0;
			wp[6] = 0;
			wp[7] = 0;
		}
		else if(newWCount == 2)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			//second k*n
			wp[2] = posB.x - posA.x;
			wp[3] = posB.y - posA.y;
			wp[4] = posD.x - posA.x;
			wp[5] = posD.y - posA.y;
			//third k*n
			wp[6] = 0;
			wp[7] = 0;
		}
		else if(newWCount == 3)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			//second k*n
			wp[2] = posB.x - posA.x;
			wp[3] = posB.y - posA.y;
			//third k*n
			wp[4] = posC.x - posA.x;
			wp[5] = posC.y - posA.y;
			//fourth k*n
			wp[6] = posD.x - posA.x;
			wp[7] = posD.y - posA.y;			
		}
		else
		{
			Glob.circuit.writeLog("Elem", "Warning: wrong wCount in setWirePointsFromRouting()");
			return;
		}
		
		//set parameters
		wCount = newWCount;
		setAbsWirePointsFromRel();
	
		//re-create Main points
		String t = "("+wCount+")"+"("+wp[0]+" "+wp[1]+")"+"("+wp[2]+" "+wp[3]+")"+"("+wp[4]+" "+wp[5]+")"+"("+wp[6]+" "+wp[7]+")"; 
	  	Sub s_main = getSubOfType("Main");
		if(s_main != null)
			s_main.setPoints(t);
		else
			Glob.circuit.writeLog("Elem", "Warning: no Main sub in setWirePointsFromRouting()");
		return;
	}
	
	/**
	 * Returns 1, 3 or 5 for a point strictly inside the first, second or third segment, 2 or 4 for
	 * the first or second bend, and 0 otherwise. Wire ends and diagonal segments never match.
	 */
	public int isPointOnWire(Pos p)
	{
		int[] wPos = absWp;

		if(isWire() == false) return 0;
		
		//FIRST WIRE SECTION
		if(wPos[0] == wPos[2] && p.x == wPos[0] && (( (p.y > wPos[1] && p.y < wPos[3])  || ( p.y < wPos[1] && p.y > wPos[3])))) 
			return 1;
		if(wPos[1] == wPos[3] && p.y == wPos[1] && ((( p.x > wPos[0] && p.x < wPos[2])  || ( p.x < wPos[0] && p.x > wPos[2]) ))) 
			return 1;

		//SECOND WIRE SECTION
		if(wCount == 2 || wCount == 3)
		{
			if(p.x == wPos[2] && p.y == wPos[3]) 
				return 2;
			if(wPos[2] == wPos[4] && p.x == wPos[2] && (( (p.y > wPos[3] && p.y < wPos[5])  || ( p.y < wPos[3] && p.y > wPos[5]) ))) 
				return 3;
			if(wPos[3] == wPos[5] && p.y == wPos[3] && ((( p.x > wPos[2] && p.x < wPos[4])  || ( p.x < wPos[2] && p.x > wPos[4]) ))) 
				return 3;
		}
		//THIRD WIRE SECTION
		if(wCount == 3)
		{
			if(p.x == wPos[4] && p.y == wPos[5]) 
				return 4;
			if(wPos[4] == wPos[6] && p.x == wPos[4] && (( (p.y > wPos[5] && p.y < wPos[7])  || ( p.y < wPos[5] && p.y > wPos[7]) ))) 
				return 5;
			if(wPos[5] == wPos[7] && p.y == wPos[5] && ((( p.x > wPos[4] && p.x < wPos[6])  || ( p.x < wPos[4] && p.x > wPos[6]) ))) 
				return 5;
		}
		return 0;
	}

	/**
	 * Scores the segment p2-p3 against the element boxes and, when checkSubs is set, against its
	 * shown labels. Strict comparisons mean that merely touching an edge adds nothing.
	 */
	public void lineCrossElement(Cross cross, boolean checkSubs)
	{
		//calculate line bounds		
		int sMinX, sMaxX, sMinY, sMaxY;
		int maxi, i;
		boolean p1InbW, p2InbW;
		Pos b1, b2;
		b1 = new Pos();
		b2 = new Pos();
		
		sMinX = Math.min(cross.p2.x, cross.p3.x);
		sMaxX = Math.max(cross.p2.x, cross.p3.x);
		sMinY = Math.min(cross.p2.y, cross.p3.y);
		sMaxY = Math.max(cross.p2.y, cross.p3.y);
		
		if(itIsWire == true) //for wire each canvas can have different bounds
			maxi = wCount; //for each wire canvas
		else
			maxi = 1;
		// A wire only checks the boxes of its wCount canvases.
		for(i=0; i<maxi; i++)
		{
			b1.x = absBounds[i][0];
			b2.x = absBounds[i][2];
			b1.y = absBounds[i][1];
			b2.y = absBounds[i][3];
			
			//CHECK ELEMENT CONTAINS A WIRE			
			if(sMaxX > b1.x && sMinX < b2.x && sMaxY > b1.y && sMinY < b2.y)
			{
				int boundsCross;
				if(cross.p2.x == cross.p3.x) 
				{
				 // Overlap length along the segment axis. Example: a vertical line at y 30..100
				 // against a box at y 20..50 gives 30 - 10 - 0 = 20.
				 boundsCross = (b2.y - b1.y) - Math.max(0,(sMinY - b1.y)) - Math.max(0,(b2.y - sMaxY));
				}
				else
				{
				 boundsCross = (b2.x - b1.x) - Math.max(0,(sMinX - b1.x)) - Math.max(0,(b2.x - sMaxX));
				}
				if(boundsCross > 0)
				{
					cross.result = cross.result + boundsCross;
					if(itIsWire)
					{
						p1InbW = false;
						p2InbW = false;
						if((cross.p2.x >= b1.x && cross.p2.x <= b2.x) && (cross.p2.y >= b1.y && cross.p2.y <= b2.y)) 
							 p1InbW = true; //p1 inside w
						if((cross.p3.x >= b1.x && cross.p3.x <= b2.x) && (cross.p3.y >= b1.y && cross.p3.y <= b2.y))
							 p2InbW = true; //p2 inside w

						// A segment end inside the wire box with overlap beyond the box thickness
						// scores 20, while a plain pass over scores 1.
						if((p1InbW == true || p2InbW == true) && (boundsCross > Glob.WIRE_BOX_THICKNESS))
						 {
							//wire crosses an element - this has minimal priority
							cross.elems +=20;
						 }
						else
						 {
							//wire paints element over
							cross.elems++;
						 }
					}
					else
					{
						//element itself - always with minimal points
						cross.elems +=5;
					}
				 }
			 }
		}
		if(checkSubs == false) return;

		boolean useLabel;
		for(Sub s: subelements)
		{
			useLabel = false;
			if(s.isLabel() == false) continue;

			//non-generic labels for ohmmeter/voltmeter/ammeter are skipped
			if(getName().equals("Texbox"))
			{
				useLabel = false; //text-box label is not considered
			}
			else if(name.toString().equals("Ohmmeter") && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Voltmeter") && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Ammeter") && 
				(s.getName().toString().equals("pin-1-ammeter-I")))
				useLabel = false;
			else if((s.getShowGraph() != null && s.getShowGraph().toString().equals("yes")) ||
					(s.getShowPlot() != null && s.getShowPlot().toString().equals("yes")) || 
					(s.getShowText() != null && s.getShowText().toString().equals("yes")) || 
					(s.getShowBox() != null && s.getShowBox().toString().equals("yes")))
				useLabel = true;
			if(useLabel == false) continue;

			s.getAbsBounds(b1, b2);			
			
			if(sMaxX > b1.x && sMinX < b2.x && sMaxY > b1.y && sMinY < b2.y)
			{
				int boundsCross;
				if(cross.p2.x == cross.p3.x) 
				{
				 boundsCross = (b2.y - b1.y) - Math.max(0,(sMinY - b1.y)) - Math.max(0,(b2.y - sMaxY));
				}
				else
				{
				 boundsCross = (b2.x - b1.x) - Math.max(0,(sMinX - b1.x)) - Math.max(0,(b2.x - sMaxX));
				}
				if(boundsCross > 0)
				{
					cross.result = cross.result + boundsCross;
					cross.subs = cross.subs + 3; //maximum priority for subelement label!
				}
			}
		}	
		return;
	}
	/**
	 * Comparisons here are inclusive, so a touching rectangle counts as covered.
	 */
	public boolean placeContainsElement(Pos p1, Pos p2) 
	{
		//calculate positions
		int sMinX, sMaxX, sMinY, sMaxY;
		int maxi, i;
		
		Pos b1, b2;
		b1 = new Pos();
		b2 = new Pos();
		
		sMinX = Math.min(p1.x, p2.x);
		sMaxX = Math.max(p1.x, p2.x);
		sMinY = Math.min(p1.y, p2.y);
		sMaxY = Math.max(p1.y, p2.y);
		
		if(itIsWire == true) //for wire each canvas can have different bounds
			maxi = wCount; //for each wire canvas
		else
			maxi = 1;
		i = 0;
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		while(i < maxi)
		{
			b1.x = absBounds[i][0];
			b2.x = absBounds[i][2];
			b1.y = absBounds[i][1];
			b2.y = absBounds[i][3];
			if(i == 0)
			{
				minX = b1.x;
				minY = b1.y;
				maxX = b2.x;
				maxY = b2.y;
			}
			
			//CHECK ELEMENT CONTAINS A WIRE
			if(sMaxX >= b1.x && sMinX <= b2.x && sMaxY >= b1.y && sMinY <= b2.y)			
			{
			  return true;
			}
			i++;
		}
		//WITHOUT LABELS CHECKING ONLY COVERING MATTERS!
		boolean labelCnt = false; //true, if there is some label accepted to covering together
		for(Sub s: subelements)
		{
			if(s.isLabel() == false) continue;
			boolean useLabel = false;
			//non-generic labels for ohmmeter/voltmeter/ammeter are skipped
			if(getName().equals("Texbox"))
			{
				useLabel = false; //text-box label is not considered
			}
			else if(name.toString().equals("Ohmmeter") && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Voltmeter") && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Ammeter") && 
				(s.getName().toString().equals("pin-1-ammeter-I")))
				useLabel = false;
			else if((s.getShowGraph() != null && s.getShowGraph().toString().equals("yes")) ||
					(s.getShowPlot() != null && s.getShowPlot().toString().equals("yes")) || 
					(s.getShowText() != null && s.getShowText().toString().equals("yes")) || 
					(s.getShowBox() != null && s.getShowBox().toString().equals("yes")))
				useLabel = true;
			if(useLabel == true)
			{
				s.getAbsBounds(b1, b2);
				if(itIsWire == true)
				{
					//if any label collides, then exit immediately
					if(sMaxX >= b1.x && sMinX <= b2.x && sMaxY >= b1.y && sMinY <= b2.y)
						return true;					
				}
				else
				{
					// For a non-wire element the shown labels are merged with the element box into
					// one rectangle. A gap between element and label is therefore treated as
					// occupied.
					if(b1.x < minX) minX = b1.x;
					if(b1.y < minY) minY = b1.y;
					if(b2.x > maxX) maxX = b2.x;
					if(b2.y > maxY) maxY = b2.y;
					labelCnt = true;
				}
			}
		}
		if((itIsWire == false) && (labelCnt == true))
		{
			//check info boxes for element
			if(sMaxX >= minX && sMinX <= maxX && sMaxY >= minY && sMinY <= maxY)
				return true;
		}
		return false;
	}
	
	/**
	 * With isStart the tip is at p2, otherwise at p1. The base is a cross bar of length size
	 * through the other point, perpendicular to the arrow direction chosen by vertical.
	 */
	public void drawArrow(Canvas c, Paint p, float p1X, float p1Y, float p2X, float p2Y, float size, boolean isStart, boolean vertical)
	{
		float tipX, tipY, baseX, baseY, half;
		//the arrow points to p2 at the start, to p1 otherwise
		if(isStart == true) {tipX = p2X; tipY = p2Y; baseX = p1X; baseY = p1Y;}
		else {tipX = p1X; tipY = p1Y; baseX = p2X; baseY = p2Y;}
		if(size > 0.1) //too small arrows are not drawn
		{
			half = size / 2.0F;
			if(vertical == false)
			{
			  c.drawLine(baseX, baseY - half, tipX, tipY, p);
			  c.drawLine(tipX, tipY, baseX, baseY + half, p);
			  c.drawLine(baseX, baseY - half, baseX, baseY + half, p);
			}
			else
			{
			  c.drawLine(baseX - half, baseY, tipX, tipY, p);
			  c.drawLine(tipX, tipY, baseX + half, baseY, p);
			  c.drawLine(baseX - half, baseY, baseX + half, baseY, p);
			}
		}
	}
}
