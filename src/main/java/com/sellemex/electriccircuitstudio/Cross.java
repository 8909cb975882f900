/*
 * Public mutable record: the constructor creates six Pos objects so none starts null, zeroes the
 * four counters, and starts segments at one.
 */
package com.sellemex.electriccircuitstudio;

public class Cross {
   public Pos b1;
   public Pos b2;
   public Pos b3;
   public Pos b4;
   public Pos p2;
   public Pos p3;

   public int result;
   public int elems;
   public int pins;
   public int subs;
   public int segments;

   public Cross(){
      b1 = new Pos();
      b2 = new Pos();
      b3 = new Pos();
      b4 = new Pos();
      p2 = new Pos();
      p3 = new Pos();
      result = 0;
      elems = 0;
      pins = 0;
      subs = 0;
      segments = 1;
   }
}
