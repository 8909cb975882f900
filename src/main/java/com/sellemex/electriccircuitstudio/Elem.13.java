package com.sellemex.electriccircuitstudio;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single element in a drawn circuit.
 */
public class Elem {
    private StringBuffer name;

    private boolean forceFilling;	// fills this element even when filling is switched off globally

	/**
	 * Reused by every fill call, so each call hands the same path and paint to the helpers.
	 */
	private Path fillPath;			// reused buffers for filling
	private Paint paintFill;

    /**
     * Picks the filled shape by exact, case-sensitive comparison of the element name, and for some
     * names also by the IEC symbol setting. A name that matches no branch, or a custom element
     * with an unknown symbol, leaves the element unfilled. All coordinates are in the element's
     * own frame, with (0,0) at its centre for most shapes.
     */
    public void fillElements(Canvas canvas, Paint paintBk) {
        if(!Glob.fillElements && !forceFilling) return;			// global value for this
        // The branches that test the IEC setting dereference s, so a "Main" sub must exist
        // whenever one of those names is reached. The lookup runs on every fill call.
        Sub s = Glob.settings.getSubOfName("Main");

        // The resistor is filled only when the IEC setting is exactly "yes". With "no", null or
        // any other value, no branch matches and the resistor stays unfilled. The box is 200 by 80
        // around the origin.
        if(name.toString().equals("Resistor") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -100, -40, 100, -40,
                    100, 40, -100, 40);
        } else if(name.toString().equals("VDC") || name.toString().equals("Vsin") || name.toString().equals("Vpulse") || name.toString().equals("IDC")) {
            // All four sources share one circle of radius 100 centred at the origin.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("LED diode") || name.toString().equals("Diode") || name.toString().equals("Zener diode")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor, -50, -50,
                    50, -50, 0, 50);
        } else if(name.toString().equals("NPN") || name.toString().equals("PNP")) {
            // Every transistor symbol uses radius 143 for both the fill and its outline, so the
            // two stay aligned. Changing one without the other leaves a ring or an overhang.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
			canvas.drawCircle(0, 0, 143, paintBk);		// circle outline drawn over the fill
        } else if(name.toString().equals("NMOS") || name.toString().equals("PMOS")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
            // As with the bipolar case, the outline is drawn after the fill. Swapping the two
            // calls would cover the outline with the fill.
            canvas.drawCircle(0, 0, 143, paintBk);
        } else if(name.toString().equals("NJFET") || name.toString().equals("PJFET")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
            canvas.drawCircle(0, 0, 143, paintBk);
        } else if(name.toString().equals("NOT gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            // Gates are filled only when the IEC setting is exactly "no" or "yes". A null or other
            // value matches neither branch, and the gate stays unfilled.
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
					130, 0,
					-130, 150);
		} else if(name.toString().equals("NOT gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            // The IEC gate box is 260 by 340 centred at the origin, 20 units taller at each end
            // than the -150..150 triangle.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
					130, -170,
					130, 170,
                    -130, 170);
        } else if(name.toString().equals("AND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
                    0, -150, 0, 150, -130, 150);
        } else if(name.toString().equals("AND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
            		130, 170,
            		-130, 170);
        } else if(name.toString().equals("NAND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130,
					-150,
                    0, -150, 0, 150,
					-130, 150);
		} else if(name.toString().equals("NAND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
                    130, 170,
                    -130, 170);
		} else if(name.toString().equals("OR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            // This helper takes no coordinates, so the OR outline is fixed inside it. All four
            // OR-type gates without IEC symbols share it.
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("OR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("NOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("NOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
                    130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("XOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("XOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("XNOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("XNOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
                    130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("SR latch")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("D flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("T flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("JK flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("Advanced opamp")) {
            // Same triangle as the plain opamp: the base at x=-140 spans y=-200..200 and the tip
            // is at (150,0).
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -140, -200,
                    150, 0,
                    -140, 200);
        } else if(name.toString().equals("555 timer")) {
            // The 555 box is 260 by 500, taller than the 260 by 340 logic boxes.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -250,
					130, -250,
					130, 250,
					-130, 250);
        } else if(name.toString().equals("LM317")) {
            // The regulators share a 260 by 260 square.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
					130, -130,
					130, 130,
					-130, 130);
        } else if(name.toString().equals("LM337")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
					130, -130,
					130, 130,
					-130, 130);
        } else if(name.toString().equals("7805")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
                    130, -130,
                    130, 130,
                    -130, 130);
        } else if(name.toString().equals("7905")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -130,
                    130, -130,
                    130, 130,
                    -130, 130);
        } else if(name.toString().equals("VCVS")) {
            // Although drawn by the rectangle helper, these four points make a square turned 45
            // degrees, a diamond centred at (100,0) and reaching from x=0 to x=200. The helper is
            // therefore given any four corners, not only axis-aligned ones.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("VCCS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("CCVS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("CCCS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("Potentiometer1") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            // The potentiometer body is filled only with IEC symbols "yes", as a 60 by 200 upright
            // box.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -30, -100,
                    30, -100,
                    30, 100,
                    -30, 100);
        } else if(name.toString().equals("Potentiometer2") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -30, -100,
                    30, -100,
                    30, 100,
                    -30, 100);
        } else if(name.toString().equals("DC motor")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("Switch SPST")) {
            // Only the two end contacts are filled: dots of radius 30 at x=-100 and x=100. The
            // body between them is left open.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
        } else if(name.toString().equals("Switch SPDT")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, -100, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 100, 30);
		} else if(name.toString().equals("Open push-button")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
		} else if(name.toString().equals("Closed push-button")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
		} else if(name.toString().equals("Relay SPST")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 90, 30);
		} else if(name.toString().equals("Relay SPDT")) {
			// The two upper dots sit at x=0 and x=200, with the lower one centred between them at
			// x=100.
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 200, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 90, 30);
		} else if(name.toString().equals("Voltmeter")) {
            // All three meters share this 240 by 120 box.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -120,
                    -60,
					120,
                    -60,
					120,
                    60,
                    -120,
                    60 );
		} else if(name.toString().equals("Ammeter")) {
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-120,
					-60,
					120,
					-60,
					120,
					60,
					-120,
					60 );
		} else if(name.toString().equals("Ohmmeter")) {
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-120,
					-60,
					120,
					-60,
					120,
					60,
					-120,
					60 );
		} else if(name.toString().equals("Switched source")) {
            // A single dot of radius 36 at (0,86), below the element centre.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 86, 36);
        } else if(name.toString().equals("7-segment display")) {
            // The display box is 500 by 700; the decoder below is 100 narrower at 400 by 700.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-250,
					-350,
					250,
					-350,
                    250,
                    350,
                    -250,
                    350 );
		} else if(name.toString().equals("7-segment decoder")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-200,
					-350,
					200,
					-350,
                    200,
                    350,
                    -200,
                    350 );
		} else if(name.toString().equals("Speaker")) {
            // The speaker is two quadrilaterals sharing the edge at x=20. The first is a box from
            // x=-40 to 20. The second widens from y=±90 at x=20 to y=±120 at x=70.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-40,
					-90,
					20,
					-90,
					20,
					90,
					-40,
					90 );
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					20,
					-90,
					70,
					-120,
					70,
					120,
					20,
					90 );
		} else if(name.toString().equals("Lamp")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("Opamp")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -140, -200,
                    150, 0,
                    -140, 200);
        } else if(name.toString().equals("SCR")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -50, -50,
                    50, -50,
                    0, 50);
        } else if(name.toString().equals("TRIAC")) {
            // The two triangles sit side by side. The left one has its base at y=-50 and its tip
            // at (-50,50); the right one has its base at y=50 and its tip at (50,-50), so the pair
            // points in opposite directions.
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -100, -50,
                    0, -50,
                    -50, 50);
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 50,
                    100, 50,
                    50, -50);
        } else if(name.toString().equals("Custom 2-pin")) {
            // A custom element is filled from the value of its "symbol" sub. If that sub is
            // missing the method returns, and a symbol name that matches no branch draws nothing.
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-120, -60,
						120, -60,
						120, 60,
						-120, 60);
			} else if(symbolType.equals("Resistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Photoresistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Thermistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Fuse-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Circle-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Diode-limiter-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 50);
			} else if(symbolType.equals("Diode-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Zener-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
            } else if(symbolType.equals("Schottky-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Varicap-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Tunnel-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Photodiode-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Diac-sym")) {
                // The second triangle is the first one rotated 180 degrees about the origin; each
                // corner is negated, (35,-70) becoming (-35,70). Both must change together to keep
                // the symbol symmetric.
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        35, -70,
                        35, 0,
                        -35, -35);
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -35, 0,
                        -35, 70,
                        35, 35);
			} else if(symbolType.equals("Buffer-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Inverter-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-inv-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Microphone-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Crystal-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -40, -65,
                        40, -65,
                        40, 65,
                        -40, 65);
			} else if(symbolType.equals("Lamp-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			}
        } else if(name.toString().equals("Custom 2-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-130, -170,
						130, -170,
						130, 170,
						-130, 170);
			} else if(symbolType.equals("Buffer-2-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Inverter-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Schmitt-trigger-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Schmitt-trigger-inv-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			}
        } else if(name.toString().equals("Custom 2-pin 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-50, -60,
						50, -60,
						50, 60,
						-50, 60);
			} else if(symbolType.equals("LED-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Zener-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Diode-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Schottky-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Varicap-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Tunnel-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Photodiode-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Arrow-small-sym")) {
				// The arrowhead starts at x=0 with half-height 27 and ends in a tip at (100,0).
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        0, -27,
                        100, 0,
                        0, 27);
			} else if(symbolType.equals("Diac-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        35, -70,
                        35, 0,
                        -35, -35);
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -35, 0,
                        -35, 70,
                        35, 35);
			} else if(symbolType.equals("Buffer-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Inverter-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-inv-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Microphone-small-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Crystal-small-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -40, -65,
                        40, -65,
                        40, 65,
                        -40, 65);
			} else if(symbolType.equals("Lamp-small-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Terminal-small-sym")) {
				// One dot of radius 25 at (75,0), to the right of the centre.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 75, 0, 25);
			} else if(symbolType.equals("Connector-sym")) {
                // Five corners are given: a box from x=-100 to 60 closed by a point at (100,0).
                drawFilled5pointShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40,
						60, -40,
						100, 0,
						60, 40,
						-100, 40);
			}
        } else if(name.toString().equals("Custom 3-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-3pin-sym")) {
				// The 3-pin default box is 290 wide, 30 units wider than the gate boxes, which
				// span x=-130..130.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-145, -170,
						145, -170,
						145, 170,
						-145, 170);
			} else if(symbolType.equals("Opamp-sym")) {
				// The custom opamp triangle is larger than the built-in one: x runs from -150 to
				// 180 instead of -140 to 150.
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -150, -200,
                        180, 0,
                        -150, 200);
			} else if(symbolType.equals("AND-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -145,
                        -150,
                        0, -150,
						0, 150,
						-145, 150);
			} else if(symbolType.equals("NAND-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -145,
                        -150,
                        0, -150,
                        0, 150,
                        -145, 150);
			} else if(symbolType.equals("OR-sym")) {
				// The 3-pin custom OR family uses its own helper, not the one used by the built-in
				// gates and the "Custom 4-pin 3" variants.
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NPN-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				// The fill comes first and the outline second, so the outline stays visible.
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PNP-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("MOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("NJFET-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PJFET-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			}
        } else if(name.toString().equals("Custom 4-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -170,
						140, -170,
						140, 170,
						-140, 170);
			} else if(symbolType.equals("Controlled-diode-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-resistor-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-switch-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-thermistor-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-voltage-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-1-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optotriac-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Relay-SPST-sym")) {
				// Only the two contact dots, radius 15 at (70,-60) and (70,60), are filled. The
				// "-2" variant below adds a box from x=-140 to 0 and y=-40 to 40.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
			} else if(symbolType.equals("Relay-SPST-2-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -40,
						0, -40,
						0, 40,
						-140, 40);
			}
        } else if(name.toString().equals("Custom 4-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin2-sym")) {
				// This box is off-centre horizontally: x runs from -200 to 100.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -140,
						100, -140,
						100, 140,
						-200, 140);
			} else if(symbolType.equals("NMOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PMOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("NMOS-enh-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PMOS-enh-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			}
        } else if(name.toString().equals("Custom 4-pin 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-120, -170,
						120, -170,
						120, 170,
						-120, 170);
			} else if(symbolType.equals("AND-3-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
                        0, -150, 0, 150, -130, 150);
			} else if(symbolType.equals("NAND-3-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130,
						-150,
                        0, -150, 0, 150,
						-130, 150);
			} else if(symbolType.equals("OR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			}
        } else if(name.toString().equals("Custom 5-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-5pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -170,
						140, -170,
						140, 170,
						-140, 170);
			} else if(symbolType.equals("Optocoupler-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Relay-SPDT-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				// The SPDT forms add a third dot at (150,0) to the two used by the SPST forms.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 150, 0, 15);
			} else if(symbolType.equals("Relay-SPDT-2-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 150, 0, 15);
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -40,
						0, -40,
						0, 40,
						-140, 40);
			}
		} else if(name.toString().equals("Custom 5-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-5pin2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -120, -250,
                        120, -250,
                        120, 250,
                        -120, 250);
			} else if(symbolType.equals("AND-4-sym")) {
				drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -250,
                        0, -250,
                        0, 250,
                        -130, 250);
			} else if(symbolType.equals("NAND-4-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -250,
                        0, -250,
                        0, 250,
                        -130, 250);
			} else if(symbolType.equals("OR-4-sym")) {
				// The 5-pin custom OR family has a separate helper of its own, matching the taller
				// box of that family (y -250..250).
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			}
		} else if(name.toString().equals("Custom 6-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-6pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			}
		} else if(name.toString().equals("Custom 8-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			// The pin-count boxes grow by 100 units per two extra pins, alternately at the top and
			// the bottom. 6-pin spans y -170..170, 8-pin -270..170, 10-pin -270..270, 12-pin
			// -370..270, 14-pin -370..370 and 16-pin -470..370.
			if(symbolType.equals("Default-8pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -270,
                        140, -270,
                        140, 170,
                        -140, 170);
			}
		} else if(name.toString().equals("Custom 10-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-10pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -270,
                        140, -270,
                        140, 270,
                        -140, 270);
			}
		} else if(name.toString().equals("Custom 12-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-12pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -370, 140, -370,
						140, 270, -140, 270);
			}
		} else if(name.toString().equals("Custom 14-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-14pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -370, 140, -370,
						140, 370, -140, 370);
			}
		} else if(name.toString().equals("Custom 16-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-16pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -470, 140, -470,
						140, 370, -140, 370);
			}
		} else if(name.toString().equals("Custom opamp 1")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp1-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom opamp 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp2-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom opamp 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp3-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom regulator")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-regulator-sym")) {
				// This box is off-centre vertically: y runs from -80 to 130.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-170, -80,
						170, -80,
						170, 130,
						-170, 130);
			} else if(symbolType.equals("Potentiometer-IEC-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-100, -30,
						100, -30,
						100, 30,
						-100, 30);
			}
		} else if(name.toString().equals("Custom diagonal")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-diagonal-sym")) {
				// The four corners form a rectangle turned 45 degrees. The sides run 180 units
				// along each axis and then 84, so they are about 255 by 119, and the corner
				// average is (50,-50), the same centre the Circle-diagonal symbol uses.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-82, -2,
						98, -182,
						182, -98,
						2, 82);
			} else if(symbolType.equals("Resistor-iec-diagonal-sym")) {
				// This is a narrower copy of the default diagonal box with the same centre: the
				// corners average to (50,-50) and the sides are 158 and 56 units per axis, about
				// 223 by 79.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-57, 1,
						101, -157,
						157, -101,
						-1, 57);
			} else if(symbolType.equals("Diode-diagonal")) {
				// The triangle lies along the same diagonal, with its centroid near (38,-38). It
				// does not sit on the (50,-50) centre of the other diagonal symbols.
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-20, -50,
						50, 20,
						85, -85);
			} else if(symbolType.equals("Circle-diagonal")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 50,
						-50, 70);
			}
        } else if(name.toString().equals("Fuse")) {
            // The built-in fuse fills only its two end dots, radius 15 at x=±100. The custom
            // "Fuse-sym" fills a 200 by 80 box instead.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 15);
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor,  100, 0, 15);
        } else if(name.toString().equals("Custom element")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolText = subCustom.getValue().toString();
            if(symbolText == null) return;

			// shapes are separated by '|', each one is "keyword~coordinates"
			String[] items = symbolText.split("\\|");
			// split drops trailing empty strings, so text made only of '|' characters, such as
			// "|||", gives zero items and nothing is drawn. An empty text instead gives one empty
			// item, which has no '~' and ends the method at the next check.
			if(items == null || items.length < 1) return;

			// Items are drawn in list order, so a later shape paints over an earlier one where
			// they overlap. A bad coordinate string skips only its own item, but a malformed item
			// (see the checks below) ends the whole method.
			for(int i = 0; i < items.length; i++) {		// for each custom shape

				// The tilde is escaped, so it is matched as a literal '~'.
				String[] subitems = items[i].split("\\~");
				// An item must contain exactly one '~' to be drawn. Two or more, as in "a~b~c",
				// end the method here, and every item after it is left undrawn.
				if(subitems == null || (subitems.length != 2 && subitems.length != 1)) return;

				// The keyword is trimmed, so spaces next to '|' or '~' are tolerated, but the
				// keyword match is exact and case-sensitive. An unknown keyword draws nothing and
				// moves on to the next item.
				String keyword = subitems[0].trim();
				String coords;
				// split drops trailing empty strings, so "filledCircle~" with nothing after the
				// '~' also yields one part. Such an item, like one with no '~' at all, returns
				// from the method and stops the remaining items.
				if(subitems.length == 1) {
					return;
				}
				// Only the ends of the coordinate text are trimmed. Inside it, the patterns below
				// allow exactly one space between numbers and no space between parenthesised
				// groups.
				coords = subitems[1].trim();

                if(keyword.equals("filledRectangle")) {
					// The whole coordinate string must match four "(x y)" pairs written back to
					// back, e.g. "(-10 -5)(10 -5)(10 5)(-10 5)", in the same corner order the
					// helper receives. Any other spacing or count fails matches(), and that item
					// is skipped silently.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()) {

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));
						int ptx4 = Glob.atoi(mt.group(7));
						int pty4 = Glob.atoi(mt.group(8));

						drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3, ptx4, pty4);
					}
                } else if(keyword.equals("filledTriangle")) {

					// A triangle takes three back-to-back "(x y)" pairs, e.g. "(-60 -60)(-60
					// 60)(60 0)". A fourth pair makes the match fail and the item is skipped.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()) {

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));

						drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3);
					}
                } else if(keyword.equals("filledCircle")) {

					// A circle is a single parenthesised group of three numbers, centre x, centre
					// y and radius, e.g. "(0 0 70)". The pattern accepts a minus sign on the
					// radius as well.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(coords);
					if (mt.matches()) {

						int cx = Glob.atoi(mt.group(1));
						int cy = Glob.atoi(mt.group(2));
						int radius = Glob.atoi(mt.group(3));

						drawFilledCircleShape(canvas, paintFill, Glob.elementColor, cx, cy, radius);
					}
                } else if(keyword.equals("filledArc")) {

					// An arc is one parenthesised group of six numbers. They are handed on as
					// three (x, y) points in the order written, e.g. "(0 0 50 -50 100 0)" gives
					// (0,0), (50,-50), (100,0).
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()){

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));

						drawFilledArcShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3);
					}
				}
            }
        }
    }
}
