/*
 * Collects drawable resource ids as static int fields, so callers can name an image through this
 * class. The first block is hexadecimal literals: two lettered series and two grids of
 * letter-plus-digit names. The remaining fields copy values from R.drawable when the class is
 * initialized. No field is final, so none is a compile-time constant. They cannot serve as switch
 * case labels, and any code can reassign one, which changes what every later lookup through this
 * class returns.
 */
package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * Abstract and holding only static fields, so it is read through the class name; abstract blocks
 * direct construction but not subclassing.
 */
public abstract class Drawables
{

  /**
   * Every hexadecimal literal in this class is distinct, and sorted by value the blocks never
   * overlap. The order is drawableLowerA to Z, then drawableA to Z, then for each digit 0 to 4 the
   * drawableLower column followed by the drawable column. A new literal can be checked against the
   * ranges of its neighbouring blocks.
   */
  public  static int  drawableLowerA = 0x7f0800af; //id(2131230895)

  /**
   * drawableLowerA and drawableLowerB stand apart, at 0x7f0800af and 0x7f080129. From
   * drawableLowerC to drawableLowerZ the literals step by one, 0x7f080155 up to 0x7f08016c.
   */
  public  static int  drawableLowerB = 0x7f080129; //id(2131231017)

  public  static int  drawableLowerC = 0x7f080155; //id(2131231061)

  public  static int  drawableLowerD = 0x7f080156; //id(2131231062)

  public  static int  drawableLowerE = 0x7f080157; //id(2131231063)

  public  static int  drawableLowerF = 0x7f080158; //id(2131231064)

  public  static int  drawableLowerG = 0x7f080159; //id(2131231065)

  public  static int  drawableLowerH = 0x7f08015a; //id(2131231066)

  public  static int  drawableLowerI = 0x7f08015b; //id(2131231067)

  public  static int  drawableLowerJ = 0x7f08015c; //id(2131231068)

  public  static int  drawableLowerK = 0x7f08015d; //id(2131231069)

  public  static int  drawableLowerL = 0x7f08015e; //id(2131231070)

  public  static int  drawableLowerM = 0x7f08015f; //id(2131231071)

  public  static int  drawableLowerN = 0x7f080160; //id(2131231072)

  public  static int  drawableLowerO = 0x7f080161; //id(2131231073)

  public  static int  drawableLowerP = 0x7f080162; //id(2131231074)

  public  static int  drawableLowerQ = 0x7f080163; //id(2131231075)

  public  static int  drawableLowerR = 0x7f080164; //id(2131231076)

  public  static int  drawableLowerS = 0x7f080165; //id(2131231077)

  public  static int  drawableLowerT = 0x7f080166; //id(2131231078)

  public  static int  drawableLowerU = 0x7f080167; //id(2131231079)

  public  static int  drawableLowerV = 0x7f080168; //id(2131231080)

  public  static int  drawableLowerW = 0x7f080169; //id(2131231081)

  public  static int  drawableLowerX = 0x7f08016a; //id(2131231082)

  public  static int  drawableLowerY = 0x7f08016b; //id(2131231083)

  public  static int  drawableLowerZ = 0x7f08016c; //id(2131231084)

  /**
   * The drawableLower grid pairs a letter A to Z with a digit 0 to 4, giving 130 fields. Within a
   * digit the value rises with the letter, and in columns 0, 1 and 3 it rises by exactly one:
   * drawableLowerA0 is 0x7f080187 and drawableLowerB0 is 0x7f080188. Within a letter it rises with
   * the digit, as in A0 0x7f080187, A1 0x7f0801bb, A2 0x7f080211.
   */
  public  static int  drawableLowerA0 = 0x7f080187; //id(2131231111)

  public  static int  drawableLowerA1 = 0x7f0801bb; //id(2131231163)

  /**
   * Column 2 opens with a jump, from 0x7f080211 at A2 to 0x7f080217 at B2. From B2 to Z2 it steps
   * by one, ending at 0x7f08022f.
   */
  public  static int  drawableLowerA2 = 0x7f080211; //id(2131231249)

  public  static int  drawableLowerA3 = 0x7f08024a; //id(2131231306)

  /**
   * Column 4 still rises with the letter, from 0x7f0802c7 here to 0x7f08030c at drawableLowerZ4,
   * but not one step at a time. A4 to D4 run 0x7f0802c7 to 0x7f0802ca.
   */
  public  static int  drawableLowerA4 = 0x7f0802c7; //id(2131231431)

  public  static int  drawableLowerB0 = 0x7f080188; //id(2131231112)

  public  static int  drawableLowerB1 = 0x7f0801bc; //id(2131231164)

  public  static int  drawableLowerB2 = 0x7f080217; //id(2131231255)

  public  static int  drawableLowerB3 = 0x7f08024b; //id(2131231307)

  public  static int  drawableLowerB4 = 0x7f0802c8; //id(2131231432)

  public  static int  drawableLowerC0 = 0x7f080189; //id(2131231113)

  public  static int  drawableLowerC1 = 0x7f0801bd; //id(2131231165)

  public  static int  drawableLowerC2 = 0x7f080218; //id(2131231256)

  public  static int  drawableLowerC3 = 0x7f08024c; //id(2131231308)

  public  static int  drawableLowerC4 = 0x7f0802c9; //id(2131231433)

  public  static int  drawableLowerD0 = 0x7f08018a; //id(2131231114)

  public  static int  drawableLowerD1 = 0x7f0801be; //id(2131231166)

  public  static int  drawableLowerD2 = 0x7f080219; //id(2131231257)

  public  static int  drawableLowerD3 = 0x7f08024d; //id(2131231309)

  public  static int  drawableLowerD4 = 0x7f0802ca; //id(2131231434)

  public  static int  drawableLowerE0 = 0x7f08018b; //id(2131231115)

  public  static int  drawableLowerE1 = 0x7f0801bf; //id(2131231167)

  public  static int  drawableLowerE2 = 0x7f08021a; //id(2131231258)

  public  static int  drawableLowerE3 = 0x7f08024e; //id(2131231310)

  /**
   * E4 at 0x7f0802db begins a run that steps by one through I4. J4 starts another run at
   * 0x7f0802e9.
   */
  public  static int  drawableLowerE4 = 0x7f0802db; //id(2131231451)

  public  static int  drawableLowerF0 = 0x7f08018c; //id(2131231116)

  public  static int  drawableLowerF1 = 0x7f0801c0; //id(2131231168)

  public  static int  drawableLowerF2 = 0x7f08021b; //id(2131231259)

  public  static int  drawableLowerF3 = 0x7f08024f; //id(2131231311)

  public  static int  drawableLowerF4 = 0x7f0802dc; //id(2131231452)

  public  static int  drawableLowerG0 = 0x7f08018d; //id(2131231117)

  public  static int  drawableLowerG1 = 0x7f0801c1; //id(2131231169)

  public  static int  drawableLowerG2 = 0x7f08021c; //id(2131231260)

  public  static int  drawableLowerG3 = 0x7f080250; //id(2131231312)

  public  static int  drawableLowerG4 = 0x7f0802dd; //id(2131231453)

  public  static int  drawableLowerH0 = 0x7f08018e; //id(2131231118)

  public  static int  drawableLowerH1 = 0x7f0801c2; //id(2131231170)

  public  static int  drawableLowerH2 = 0x7f08021d; //id(2131231261)

  public  static int  drawableLowerH3 = 0x7f080251; //id(2131231313)

  public  static int  drawableLowerH4 = 0x7f0802de; //id(2131231454)

  public  static int  drawableLowerI0 = 0x7f08018f; //id(2131231119)

  public  static int  drawableLowerI1 = 0x7f0801c3; //id(2131231171)

  public  static int  drawableLowerI2 = 0x7f08021e; //id(2131231262)

  public  static int  drawableLowerI3 = 0x7f080252; //id(2131231314)

  public  static int  drawableLowerI4 = 0x7f0802df; //id(2131231455)

  public  static int  drawableLowerJ0 = 0x7f080190; //id(2131231120)

  public  static int  drawableLowerJ1 = 0x7f0801c4; //id(2131231172)

  public  static int  drawableLowerJ2 = 0x7f08021f; //id(2131231263)

  public  static int  drawableLowerJ3 = 0x7f080253; //id(2131231315)

  public  static int  drawableLowerJ4 = 0x7f0802e9; //id(2131231465)

  public  static int  drawableLowerK0 = 0x7f080191; //id(2131231121)

  public  static int  drawableLowerK1 = 0x7f0801c5; //id(2131231173)

  public  static int  drawableLowerK2 = 0x7f080220; //id(2131231264)

  public  static int  drawableLowerK3 = 0x7f080254; //id(2131231316)

  public  static int  drawableLowerK4 = 0x7f0802ea; //id(2131231466)

  public  static int  drawableLowerL0 = 0x7f080192; //id(2131231122)

  public  static int  drawableLowerL1 = 0x7f0801c6; //id(2131231174)

  public  static int  drawableLowerL2 = 0x7f080221; //id(2131231265)

  public  static int  drawableLowerL3 = 0x7f080255; //id(2131231317)

  public  static int  drawableLowerL4 = 0x7f0802eb; //id(2131231467)

  public  static int  drawableLowerM0 = 0x7f080193; //id(2131231123)

  public  static int  drawableLowerM1 = 0x7f0801c7; //id(2131231175)

  public  static int  drawableLowerM2 = 0x7f080222; //id(2131231266)

  public  static int  drawableLowerM3 = 0x7f080256; //id(2131231318)

  public  static int  drawableLowerM4 = 0x7f0802ec; //id(2131231468)

  public  static int  drawableLowerN0 = 0x7f080194; //id(2131231124)

  public  static int  drawableLowerN1 = 0x7f0801c8; //id(2131231176)

  public  static int  drawableLowerN2 = 0x7f080223; //id(2131231267)

  public  static int  drawableLowerN3 = 0x7f080257; //id(2131231319)

  public  static int  drawableLowerN4 = 0x7f0802ed; //id(2131231469)

  public  static int  drawableLowerO0 = 0x7f080195; //id(2131231125)

  public  static int  drawableLowerO1 = 0x7f0801c9; //id(2131231177)

  public  static int  drawableLowerO2 = 0x7f080224; //id(2131231268)

  public  static int  drawableLowerO3 = 0x7f080258; //id(2131231320)

  public  static int  drawableLowerO4 = 0x7f0802f2; //id(2131231474)

  public  static int  drawableLowerP0 = 0x7f080196; //id(2131231126)

  public  static int  drawableLowerP1 = 0x7f0801ca; //id(2131231178)

  public  static int  drawableLowerP2 = 0x7f080225; //id(2131231269)

  public  static int  drawableLowerP3 = 0x7f080259; //id(2131231321)

  public  static int  drawableLowerP4 = 0x7f0802f3; //id(2131231475)

  public  static int  drawableLowerQ0 = 0x7f080197; //id(2131231127)

  public  static int  drawableLowerQ1 = 0x7f0801cb; //id(2131231179)

  public  static int  drawableLowerQ2 = 0x7f080226; //id(2131231270)

  public  static int  drawableLowerQ3 = 0x7f08025a; //id(2131231322)

  public  static int  drawableLowerQ4 = 0x7f0802f4; //id(2131231476)

  public  static int  drawableLowerR0 = 0x7f080198; //id(2131231128)

  public  static int  drawableLowerR1 = 0x7f0801cc; //id(2131231180)

  public  static int  drawableLowerR2 = 0x7f080227; //id(2131231271)

  public  static int  drawableLowerR3 = 0x7f08025b; //id(2131231323)

  public  static int  drawableLowerR4 = 0x7f0802f6; //id(2131231478)

  public  static int  drawableLowerS0 = 0x7f080199; //id(2131231129)

  public  static int  drawableLowerS1 = 0x7f0801cd; //id(2131231181)

  public  static int  drawableLowerS2 = 0x7f080228; //id(2131231272)

  public  static int  drawableLowerS3 = 0x7f08025c; //id(2131231324)

  public  static int  drawableLowerS4 = 0x7f0802f7; //id(2131231479)

  public  static int  drawableLowerT0 = 0x7f08019a; //id(2131231130)

  public  static int  drawableLowerT1 = 0x7f0801ce; //id(2131231182)

  public  static int  drawableLowerT2 = 0x7f080229; //id(2131231273)

  public  static int  drawableLowerT3 = 0x7f08025d; //id(2131231325)

  public  static int  drawableLowerT4 = 0x7f0802f8; //id(2131231480)

  public  static int  drawableLowerU0 = 0x7f08019b; //id(2131231131)

  public  static int  drawableLowerU1 = 0x7f0801cf; //id(2131231183)

  public  static int  drawableLowerU2 = 0x7f08022a; //id(2131231274)

  public  static int  drawableLowerU3 = 0x7f08025e; //id(2131231326)

  public  static int  drawableLowerU4 = 0x7f0802f9; //id(2131231481)

  public  static int  drawableLowerV0 = 0x7f08019c; //id(2131231132)

  public  static int  drawableLowerV1 = 0x7f0801d0; //id(2131231184)

  public  static int  drawableLowerV2 = 0x7f08022b; //id(2131231275)

  public  static int  drawableLowerV3 = 0x7f08025f; //id(2131231327)

  public  static int  drawableLowerV4 = 0x7f0802fb; //id(2131231483)

  public  static int  drawableLowerW0 = 0x7f08019d; //id(2131231133)

  public  static int  drawableLowerW1 = 0x7f0801d1; //id(2131231185)

  public  static int  drawableLowerW2 = 0x7f08022c; //id(2131231276)

  public  static int  drawableLowerW3 = 0x7f080260; //id(2131231328)

  public  static int  drawableLowerW4 = 0x7f0802fc; //id(2131231484)

  public  static int  drawableLowerX0 = 0x7f08019e; //id(2131231134)

  public  static int  drawableLowerX1 = 0x7f0801d2; //id(2131231186)

  public  static int  drawableLowerX2 = 0x7f08022d; //id(2131231277)

  public  static int  drawableLowerX3 = 0x7f080261; //id(2131231329)

  public  static int  drawableLowerX4 = 0x7f0802fd; //id(2131231485)

  public  static int  drawableLowerY0 = 0x7f08019f; //id(2131231135)

  public  static int  drawableLowerY1 = 0x7f0801d3; //id(2131231187)

  public  static int  drawableLowerY2 = 0x7f08022e; //id(2131231278)

  public  static int  drawableLowerY3 = 0x7f080262; //id(2131231330)

  public  static int  drawableLowerY4 = 0x7f080304; //id(2131231492)

  public  static int  drawableLowerZ0 = 0x7f0801a0; //id(2131231136)

  public  static int  drawableLowerZ1 = 0x7f0801d4; //id(2131231188)

  public  static int  drawableLowerZ2 = 0x7f08022f; //id(2131231279)

  public  static int  drawableLowerZ3 = 0x7f080263; //id(2131231331)

  public  static int  drawableLowerZ4 = 0x7f08030c; //id(2131231500)


  /**
   * drawableA to drawableZ run 0x7f08016d to 0x7f080186 in steps of one. They sit directly after
   * drawableLowerZ at 0x7f08016c and directly before drawableLowerA0 at 0x7f080187.
   */
  public  static int  drawableA = 0x7f08016d; //id(2131231085)

  public  static int  drawableB = 0x7f08016e; //id(2131231086)

  public  static int  drawableC = 0x7f08016f; //id(2131231087)

  public  static int  drawableD = 0x7f080170; //id(2131231088)

  public  static int  drawableE = 0x7f080171; //id(2131231089)

  public  static int  drawableF = 0x7f080172; //id(2131231090)

  public  static int  drawableG = 0x7f080173; //id(2131231091)

  public  static int  drawableH = 0x7f080174; //id(2131231092)

  public  static int  drawableI = 0x7f080175; //id(2131231093)

  public  static int  drawableJ = 0x7f080176; //id(2131231094)

  public  static int  drawableK = 0x7f080177; //id(2131231095)

  public  static int  drawableL = 0x7f080178; //id(2131231096)

  public  static int  drawableM = 0x7f080179; //id(2131231097)

  public  static int  drawableN = 0x7f08017a; //id(2131231098)

  public  static int  drawableO = 0x7f08017b; //id(2131231099)

  public  static int  drawableP = 0x7f08017c; //id(2131231100)

  public  static int  drawableQ = 0x7f08017d; //id(2131231101)

  public  static int  drawableR = 0x7f08017e; //id(2131231102)

  public  static int  drawableS = 0x7f08017f; //id(2131231103)

  public  static int  drawableT = 0x7f080180; //id(2131231104)

  public  static int  drawableU = 0x7f080181; //id(2131231105)

  public  static int  drawableV = 0x7f080182; //id(2131231106)

  public  static int  drawableW = 0x7f080183; //id(2131231107)

  public  static int  drawableX = 0x7f080184; //id(2131231108)

  public  static int  drawableY = 0x7f080185; //id(2131231109)

  public  static int  drawableZ = 0x7f080186; //id(2131231110)

  /**
   * The drawable grid has digits 0 to 3 for every letter plus A4 and B4 only, 106 fields against
   * the 130 of the drawableLower grid. Column 0 steps by one from 0x7f0801a1 to 0x7f0801ba.
   */
  public  static int  drawableA0 = 0x7f0801a1; //id(2131231137)

  /**
   * Column 1 steps by one only from A1 to Q1, 0x7f0801d5 to 0x7f0801e5. From R1 on the gaps widen,
   * ending at 0x7f08020b for Z1.
   */
  public  static int  drawableA1 = 0x7f0801d5; //id(2131231189)

  /**
   * Column 2 steps by one for every letter, 0x7f080230 at A2 to 0x7f080249 at Z2, and
   * drawableLowerA3 follows it at 0x7f08024a.
   */
  public  static int  drawableA2 = 0x7f080230; //id(2131231280)

  /**
   * Column 3 steps by one from A3 to M3, 0x7f080264 to 0x7f080270. After that the values skip, and
   * W3 jumps to 0x7f0802c2 from 0x7f080280 at V3.
   */
  public  static int  drawableA3 = 0x7f080264; //id(2131231332)

  /**
   * A4 and B4, 0x7f08030d and 0x7f080313, are the largest literals in the class and the only
   * digit-4 entries of this grid.
   */
  public  static int  drawableA4 = 0x7f08030d; //id(2131231501)

  public  static int  drawableB0 = 0x7f0801a2; //id(2131231138)

  public  static int  drawableB1 = 0x7f0801d6; //id(2131231190)

  public  static int  drawableB2 = 0x7f080231; //id(2131231281)

  public  static int  drawableB3 = 0x7f080265; //id(2131231333)

  public  static int  drawableB4 = 0x7f080313; //id(2131231507)

  public  static int  drawableC0 = 0x7f0801a3; //id(2131231139)

  public  static int  drawableC1 = 0x7f0801d7; //id(2131231191)

  public  static int  drawableC2 = 0x7f080232; //id(2131231282)

  public  static int  drawableC3 = 0x7f080266; //id(2131231334)

  public  static int  drawableD0 = 0x7f0801a4; //id(2131231140)

  public  static int  drawableD1 = 0x7f0801d8; //id(2131231192)

  public  static int  drawableD2 = 0x7f080233; //id(2131231283)

  public  static int  drawableD3 = 0x7f080267; //id(2131231335)

  public  static int  drawableE0 = 0x7f0801a5; //id(2131231141)

  public  static int  drawableE1 = 0x7f0801d9; //id(2131231193)

  public  static int  drawableE2 = 0x7f080234; //id(2131231284)

  public  static int  drawableE3 = 0x7f080268; //id(2131231336)

  public  static int  drawableF0 = 0x7f0801a6; //id(2131231142)

  public  static int  drawableF1 = 0x7f0801da; //id(2131231194)

  public  static int  drawableF2 = 0x7f080235; //id(2131231285)

  public  static int  drawableF3 = 0x7f080269; //id(2131231337)

  public  static int  drawableG0 = 0x7f0801a7; //id(2131231143)

  public  static int  drawableG1 = 0x7f0801db; //id(2131231195)

  public  static int  drawableG2 = 0x7f080236; //id(2131231286)

  public  static int  drawableG3 = 0x7f08026a; //id(2131231338)

  public  static int  drawableH0 = 0x7f0801a8; //id(2131231144)

  public  static int  drawableH1 = 0x7f0801dc; //id(2131231196)

  public  static int  drawableH2 = 0x7f080237; //id(2131231287)

  public  static int  drawableH3 = 0x7f08026b; //id(2131231339)

  public  static int  drawableI0 = 0x7f0801a9; //id(2131231145)

  public  static int  drawableI1 = 0x7f0801dd; //id(2131231197)

  public  static int  drawableI2 = 0x7f080238; //id(2131231288)

  public  static int  drawableI3 = 0x7f08026c; //id(2131231340)

  public  static int  drawableJ0 = 0x7f0801aa; //id(2131231146)

  public  static int  drawableJ1 = 0x7f0801de; //id(2131231198)

  public  static int  drawableJ2 = 0x7f080239; //id(2131231289)

  public  static int  drawableJ3 = 0x7f08026d; //id(2131231341)

  public  static int  drawableK0 = 0x7f0801ab; //id(2131231147)

  public  static int  drawableK1 = 0x7f0801df; //id(2131231199)

  public  static int  drawableK2 = 0x7f08023a; //id(2131231290)

  public  static int  drawableK3 = 0x7f08026e; //id(2131231342)

  public  static int  drawableL0 = 0x7f0801ac; //id(2131231148)

  public  static int  drawableL1 = 0x7f0801e0; //id(2131231200)

  public  static int  drawableL2 = 0x7f08023b; //id(2131231291)

  public  static int  drawableL3 = 0x7f08026f; //id(2131231343)

  public  static int  drawableM0 = 0x7f0801ad; //id(2131231149)

  public  static int  drawableM1 = 0x7f0801e1; //id(2131231201)

  public  static int  drawableM2 = 0x7f08023c; //id(2131231292)

  public  static int  drawableM3 = 0x7f080270; //id(2131231344)

  public  static int  drawableN0 = 0x7f0801ae; //id(2131231150)

  public  static int  drawableN1 = 0x7f0801e2; //id(2131231202)

  public  static int  drawableN2 = 0x7f08023d; //id(2131231293)

  public  static int  drawableN3 = 0x7f080272; //id(2131231346)

  public  static int  drawableO0 = 0x7f0801af; //id(2131231151)

  public  static int  drawableO1 = 0x7f0801e3; //id(2131231203)

  public  static int  drawableO2 = 0x7f08023e; //id(2131231294)

  public  static int  drawableO3 = 0x7f080275; //id(2131231349)

  public  static int  drawableP0 = 0x7f0801b0; //id(2131231152)

  public  static int  drawableP1 = 0x7f0801e4; //id(2131231204)

  public  static int  drawableP2 = 0x7f08023f; //id(2131231295)

  public  static int  drawableP3 = 0x7f080277; //id(2131231351)

  public  static int  drawableQ0 = 0x7f0801b1; //id(2131231153)

  public  static int  drawableQ1 = 0x7f0801e5; //id(2131231205)

  public  static int  drawableQ2 = 0x7f080240; //id(2131231296)

  public  static int  drawableQ3 = 0x7f080278; //id(2131231352)

  public  static int  drawableR0 = 0x7f0801b2; //id(2131231154)

  public  static int  drawableR1 = 0x7f0801e9; //id(2131231209)

  public  static int  drawableR2 = 0x7f080241; //id(2131231297)

  public  static int  drawableR3 = 0x7f080279; //id(2131231353)

  public  static int  drawableS0 = 0x7f0801b3; //id(2131231155)

  public  static int  drawableS1 = 0x7f0801ea; //id(2131231210)

  public  static int  drawableS2 = 0x7f080242; //id(2131231298)

  public  static int  drawableS3 = 0x7f08027d; //id(2131231357)

  public  static int  drawableT0 = 0x7f0801b4; //id(2131231156)

  public  static int  drawableT1 = 0x7f0801f4; //id(2131231220)

  public  static int  drawableT2 = 0x7f080243; //id(2131231299)

  public  static int  drawableT3 = 0x7f08027e; //id(2131231358)

  public  static int  drawableU0 = 0x7f0801b5; //id(2131231157)

  public  static int  drawableU1 = 0x7f080200; //id(2131231232)

  public  static int  drawableU2 = 0x7f080244; //id(2131231300)

  public  static int  drawableU3 = 0x7f08027f; //id(2131231359)

  public  static int  drawableV0 = 0x7f0801b6; //id(2131231158)

  public  static int  drawableV1 = 0x7f080202; //id(2131231234)

  public  static int  drawableV2 = 0x7f080245; //id(2131231301)

  public  static int  drawableV3 = 0x7f080280; //id(2131231360)

  public  static int  drawableW0 = 0x7f0801b7; //id(2131231159)

  public  static int  drawableW1 = 0x7f080205; //id(2131231237)

  public  static int  drawableW2 = 0x7f080246; //id(2131231302)

  public  static int  drawableW3 = 0x7f0802c2; //id(2131231426)

  public  static int  drawableX0 = 0x7f0801b8; //id(2131231160)

  public  static int  drawableX1 = 0x7f080207; //id(2131231239)

  public  static int  drawableX2 = 0x7f080247; //id(2131231303)

  public  static int  drawableX3 = 0x7f0802c3; //id(2131231427)

  public  static int  drawableY0 = 0x7f0801b9; //id(2131231161)

  public  static int  drawableY1 = 0x7f08020a; //id(2131231242)

  public  static int  drawableY2 = 0x7f080248; //id(2131231304)

  public  static int  drawableY3 = 0x7f0802c4; //id(2131231428)

  public  static int  drawableZ0 = 0x7f0801ba; //id(2131231162)

  public  static int  drawableZ1 = 0x7f08020b; //id(2131231243)

  public  static int  drawableZ2 = 0x7f080249; //id(2131231305)

  public  static int  drawableZ3 = 0x7f0802c6; //id(2131231430)

  /**
   * These two keep snake_case field names but copy hourly_ic_view_agenda and hourly_ic_view_quilt,
   * so searching for the field name will not find the resource.
   */
  public  static int  ic_view_agenda_black_24px = com.solriria.weatherhere.free.R.drawable.hourly_ic_view_agenda;

  public  static int  ic_view_quilt_black_24px = com.solriria.weatherhere.free.R.drawable.hourly_ic_view_quilt;


  // Weather note and widgets (app/weather/note): status-bar temperature icons and widget images.
  public  static int  temp0 = com.solriria.weatherhere.free.R.drawable.temp0;
  /**
   * temp0 to temp140 are 141 fields, and each copies R.drawable.tempN with the same N. The number
   * in a field name therefore matches the number in its resource name, for example temp123 copies
   * R.drawable.temp123.
   */
  public  static int  temp1 = com.solriria.weatherhere.free.R.drawable.temp1;
  public  static int  temp2 = com.solriria.weatherhere.free.R.drawable.temp2;
  public  static int  temp3 = com.solriria.weatherhere.free.R.drawable.temp3;
  public  static int  temp4 = com.solriria.weatherhere.free.R.drawable.temp4;
  public  static int  temp5 = com.solriria.weatherhere.free.R.drawable.temp5;
  public  static int  temp6 = com.solriria.weatherhere.free.R.drawable.temp6;
  public  static int  temp7 = com.solriria.weatherhere.free.R.drawable.temp7;
  public  static int  temp8 = com.solriria.weatherhere.free.R.drawable.temp8;
  public  static int  temp9 = com.solriria.weatherhere.free.R.drawable.temp9;
  public  static int  temp10 = com.solriria.weatherhere.free.R.drawable.temp10;
  public  static int  temp11 = com.solriria.weatherhere.free.R.drawable.temp11;
  public  static int  temp12 = com.solriria.weatherhere.free.R.drawable.temp12;
  public  static int  temp13 = com.solriria.weatherhere.free.R.drawable.temp13;
  public  static int  temp14 = com.solriria.weatherhere.free.R.drawable.temp14;
  public  static int  temp15 = com.solriria.weatherhere.free.R.drawable.temp15;
  public  static int  temp16 = com.solriria.weatherhere.free.R.drawable.temp16;
  public  static int  temp17 = com.solriria.weatherhere.free.R.drawable.temp17;
  public  static int  temp18 = com.solriria.weatherhere.free.R.drawable.temp18;
  public  static int  temp19 = com.solriria.weatherhere.free.R.drawable.temp19;
  public  static int  temp20 = com.solriria.weatherhere.free.R.drawable.temp20;
  public  static int  temp21 = com.solriria.weatherhere.free.R.drawable.temp21;
  public  static int  temp22 = com.solriria.weatherhere.free.R.drawable.temp22;
  public  static int  temp23 = com.solriria.weatherhere.free.R.drawable.temp23;
  public  static int  temp24 = com.solriria.weatherhere.free.R.drawable.temp24;
  public  static int  temp25 = com.solriria.weatherhere.free.R.drawable.temp25;
  public  static int  temp26 = com.solriria.weatherhere.free.R.drawable.temp26;
  public  static int  temp27 = com.solriria.weatherhere.free.R.drawable.temp27;
  public  static int  temp28 = com.solriria.weatherhere.free.R.drawable.temp28;
  public  static int  temp29 = com.solriria.weatherhere.free.R.drawable.temp29;
  public  static int  temp30 = com.solriria.weatherhere.free.R.drawable.temp30;
  public  static int  temp31 = com.solriria.weatherhere.free.R.drawable.temp31;
  public  static int  temp32 = com.solriria.weatherhere.free.R.drawable.temp32;
  public  static int  temp33 = com.solriria.weatherhere.free.R.drawable.temp33;
  public  static int  temp34 = com.solriria.weatherhere.free.R.drawable.temp34;
  public  static int  temp35 = com.solriria.weatherhere.free.R.drawable.temp35;
  public  static int  temp36 = com.solriria.weatherhere.free.R.drawable.temp36;
  public  static int  temp37 = com.solriria.weatherhere.free.R.drawable.temp37;
  public  static int  temp38 = com.solriria.weatherhere.free.R.drawable.temp38;
  public  static int  temp39 = com.solriria.weatherhere.free.R.drawable.temp39;
  public  static int  temp40 = com.solriria.weatherhere.free.R.drawable.temp40;
  public  static int  temp41 = com.solriria.weatherhere.free.R.drawable.temp41;
  public  static int  temp42 = com.solriria.weatherhere.free.R.drawable.temp42;
  public  static int  temp43 = com.solriria.weatherhere.free.R.drawable.temp43;
  public  static int  temp44 = com.solriria.weatherhere.free.R.drawable.temp44;
  public  static int  temp45 = com.solriria.weatherhere.free.R.drawable.temp45;
  public  static int  temp46 = com.solriria.weatherhere.free.R.drawable.temp46;
  public  static int  temp47 = com.solriria.weatherhere.free.R.drawable.temp47;
  public  static int  temp48 = com.solriria.weatherhere.free.R.drawable.temp48;
  public  static int  temp49 = com.solriria.weatherhere.free.R.drawable.temp49;
  public  static int  temp50 = com.solriria.weatherhere.free.R.drawable.temp50;
  public  static int  temp51 = com.solriria.weatherhere.free.R.drawable.temp51;
  public  static int  temp52 = com.solriria.weatherhere.free.R.drawable.temp52;
  public  static int  temp53 = com.solriria.weatherhere.free.R.drawable.temp53;
  public  static int  temp54 = com.solriria.weatherhere.free.R.drawable.temp54;
  public  static int  temp55 = com.solriria.weatherhere.free.R.drawable.temp55;
  public  static int  temp56 = com.solriria.weatherhere.free.R.drawable.temp56;
  public  static int  temp57 = com.solriria.weatherhere.free.R.drawable.temp57;
  public  static int  temp58 = com.solriria.weatherhere.free.R.drawable.temp58;
  public  static int  temp59 = com.solriria.weatherhere.free.R.drawable.temp59;
  public  static int  temp60 = com.solriria.weatherhere.free.R.drawable.temp60;
  public  static int  temp61 = com.solriria.weatherhere.free.R.drawable.temp61;
  public  static int  temp62 = com.solriria.weatherhere.free.R.drawable.temp62;
  public  static int  temp63 = com.solriria.weatherhere.free.R.drawable.temp63;
  public  static int  temp64 = com.solriria.weatherhere.free.R.drawable.temp64;
  public  static int  temp65 = com.solriria.weatherhere.free.R.drawable.temp65;
  public  static int  temp66 = com.solriria.weatherhere.free.R.drawable.temp66;
  public  static int  temp67 = com.solriria.weatherhere.free.R.drawable.temp67;
  public  static int  temp68 = com.solriria.weatherhere.free.R.drawable.temp68;
  public  static int  temp69 = com.solriria.weatherhere.free.R.drawable.temp69;
  public  static int  temp70 = com.solriria.weatherhere.free.R.drawable.temp70;
  public  static int  temp71 = com.solriria.weatherhere.free.R.drawable.temp71;
  public  static int  temp72 = com.solriria.weatherhere.free.R.drawable.temp72;
  public  static int  temp73 = com.solriria.weatherhere.free.R.drawable.temp73;
  public  static int  temp74 = com.solriria.weatherhere.free.R.drawable.temp74;
  public  static int  temp75 = com.solriria.weatherhere.free.R.drawable.temp75;
  public  static int  temp76 = com.solriria.weatherhere.free.R.drawable.temp76;
  public  static int  temp77 = com.solriria.weatherhere.free.R.drawable.temp77;
  public  static int  temp78 = com.solriria.weatherhere.free.R.drawable.temp78;
  public  static int  temp79 = com.solriria.weatherhere.free.R.drawable.temp79;
  public  static int  temp80 = com.solriria.weatherhere.free.R.drawable.temp80;
  public  static int  temp81 = com.solriria.weatherhere.free.R.drawable.temp81;
  public  static int  temp82 = com.solriria.weatherhere.free.R.drawable.temp82;
  public  static int  temp83 = com.solriria.weatherhere.free.R.drawable.temp83;
  public  static int  temp84 = com.solriria.weatherhere.free.R.drawable.temp84;
  public  static int  temp85 = com.solriria.weatherhere.free.R.drawable.temp85;
  public  static int  temp86 = com.solriria.weatherhere.free.R.drawable.temp86;
  public  static int  temp87 = com.solriria.weatherhere.free.R.drawable.temp87;
  public  static int  temp88 = com.solriria.weatherhere.free.R.drawable.temp88;
  public  static int  temp89 = com.solriria.weatherhere.free.R.drawable.temp89;
  public  static int  temp90 = com.solriria.weatherhere.free.R.drawable.temp90;
  public  static int  temp91 = com.solriria.weatherhere.free.R.drawable.temp91;
  public  static int  temp92 = com.solriria.weatherhere.free.R.drawable.temp92;
  public  static int  temp93 = com.solriria.weatherhere.free.R.drawable.temp93;
  public  static int  temp94 = com.solriria.weatherhere.free.R.drawable.temp94;
  public  static int  temp95 = com.solriria.weatherhere.free.R.drawable.temp95;
  public  static int  temp96 = com.solriria.weatherhere.free.R.drawable.temp96;
  public  static int  temp97 = com.solriria.weatherhere.free.R.drawable.temp97;
  public  static int  temp98 = com.solriria.weatherhere.free.R.drawable.temp98;
  public  static int  temp99 = com.solriria.weatherhere.free.R.drawable.temp99;
  public  static int  temp100 = com.solriria.weatherhere.free.R.drawable.temp100;
  public  static int  temp101 = com.solriria.weatherhere.free.R.drawable.temp101;
  public  static int  temp102 = com.solriria.weatherhere.free.R.drawable.temp102;
  public  static int  temp103 = com.solriria.weatherhere.free.R.drawable.temp103;
  public  static int  temp104 = com.solriria.weatherhere.free.R.drawable.temp104;
  public  static int  temp105 = com.solriria.weatherhere.free.R.drawable.temp105;
  public  static int  temp106 = com.solriria.weatherhere.free.R.drawable.temp106;
  public  static int  temp107 = com.solriria.weatherhere.free.R.drawable.temp107;
  public  static int  temp108 = com.solriria.weatherhere.free.R.drawable.temp108;
  public  static int  temp109 = com.solriria.weatherhere.free.R.drawable.temp109;
  public  static int  temp110 = com.solriria.weatherhere.free.R.drawable.temp110;
  public  static int  temp111 = com.solriria.weatherhere.free.R.drawable.temp111;
  public  static int  temp112 = com.solriria.weatherhere.free.R.drawable.temp112;
  public  static int  temp113 = com.solriria.weatherhere.free.R.drawable.temp113;
  public  static int  temp114 = com.solriria.weatherhere.free.R.drawable.temp114;
  public  static int  temp115 = com.solriria.weatherhere.free.R.drawable.temp115;
  public  static int  temp116 = com.solriria.weatherhere.free.R.drawable.temp116;
  public  static int  temp117 = com.solriria.weatherhere.free.R.drawable.temp117;
  public  static int  temp118 = com.solriria.weatherhere.free.R.drawable.temp118;
  public  static int  temp119 = com.solriria.weatherhere.free.R.drawable.temp119;
  public  static int  temp120 = com.solriria.weatherhere.free.R.drawable.temp120;
  public  static int  temp121 = com.solriria.weatherhere.free.R.drawable.temp121;
  public  static int  temp122 = com.solriria.weatherhere.free.R.drawable.temp122;
  public  static int  temp123 = com.solriria.weatherhere.free.R.drawable.temp123;
  public  static int  temp124 = com.solriria.weatherhere.free.R.drawable.temp124;
  public  static int  temp125 = com.solriria.weatherhere.free.R.drawable.temp125;
  public  static int  temp126 = com.solriria.weatherhere.free.R.drawable.temp126;
  public  static int  temp127 = com.solriria.weatherhere.free.R.drawable.temp127;
  public  static int  temp128 = com.solriria.weatherhere.free.R.drawable.temp128;
  public  static int  temp129 = com.solriria.weatherhere.free.R.drawable.temp129;
  public  static int  temp130 = com.solriria.weatherhere.free.R.drawable.temp130;
  public  static int  temp131 = com.solriria.weatherhere.free.R.drawable.temp131;
  public  static int  temp132 = com.solriria.weatherhere.free.R.drawable.temp132;
  public  static int  temp133 = com.solriria.weatherhere.free.R.drawable.temp133;
  public  static int  temp134 = com.solriria.weatherhere.free.R.drawable.temp134;
  public  static int  temp135 = com.solriria.weatherhere.free.R.drawable.temp135;
  public  static int  temp136 = com.solriria.weatherhere.free.R.drawable.temp136;
  public  static int  temp137 = com.solriria.weatherhere.free.R.drawable.temp137;
  public  static int  temp138 = com.solriria.weatherhere.free.R.drawable.temp138;
  public  static int  temp139 = com.solriria.weatherhere.free.R.drawable.temp139;
  /**
   * temp140 is the highest positive suffix; there is no field above it.
   */
  public  static int  temp140 = com.solriria.weatherhere.free.R.drawable.temp140;
  /**
   * The negative series maps temp_minusN to tempMinusN for N from 1 to 90, and there is no
   * tempMinus0. Together with temp0 to temp140, the suffixes run from minus 90 to 140 without a
   * gap or a repeat, 231 fields in all.
   */
  public  static int  tempMinus1 = com.solriria.weatherhere.free.R.drawable.temp_minus1;
  public  static int  tempMinus2 = com.solriria.weatherhere.free.R.drawable.temp_minus2;
  public  static int  tempMinus3 = com.solriria.weatherhere.free.R.drawable.temp_minus3;
  public  static int  tempMinus4 = com.solriria.weatherhere.free.R.drawable.temp_minus4;
  public  static int  tempMinus5 = com.solriria.weatherhere.free.R.drawable.temp_minus5;
  public  static int  tempMinus6 = com.solriria.weatherhere.free.R.drawable.temp_minus6;
  public  static int  tempMinus7 = com.solriria.weatherhere.free.R.drawable.temp_minus7;
  public  static int  tempMinus8 = com.solriria.weatherhere.free.R.drawable.temp_minus8;
  public  static int  tempMinus9 = com.solriria.weatherhere.free.R.drawable.temp_minus9;
  public  static int  tempMinus10 = com.solriria.weatherhere.free.R.drawable.temp_minus10;
  public  static int  tempMinus11 = com.solriria.weatherhere.free.R.drawable.temp_minus11;
  public  static int  tempMinus12 = com.solriria.weatherhere.free.R.drawable.temp_minus12;
  public  static int  tempMinus13 = com.solriria.weatherhere.free.R.drawable.temp_minus13;
  public  static int  tempMinus14 = com.solriria.weatherhere.free.R.drawable.temp_minus14;
  public  static int  tempMinus15 = com.solriria.weatherhere.free.R.drawable.temp_minus15;
  public  static int  tempMinus16 = com.solriria.weatherhere.free.R.drawable.temp_minus16;
  public  static int  tempMinus17 = com.solriria.weatherhere.free.R.drawable.temp_minus17;
  public  static int  tempMinus18 = com.solriria.weatherhere.free.R.drawable.temp_minus18;
  public  static int  tempMinus19 = com.solriria.weatherhere.free.R.drawable.temp_minus19;
  public  static int  tempMinus20 = com.solriria.weatherhere.free.R.drawable.temp_minus20;
  public  static int  tempMinus21 = com.solriria.weatherhere.free.R.drawable.temp_minus21;
  public  static int  tempMinus22 = com.solriria.weatherhere.free.R.drawable.temp_minus22;
  public  static int  tempMinus23 = com.solriria.weatherhere.free.R.drawable.temp_minus23;
  public  static int  tempMinus24 = com.solriria.weatherhere.free.R.drawable.temp_minus24;
  public  static int  tempMinus25 = com.solriria.weatherhere.free.R.drawable.temp_minus25;
  public  static int  tempMinus26 = com.solriria.weatherhere.free.R.drawable.temp_minus26;
  public  static int  tempMinus27 = com.solriria.weatherhere.free.R.drawable.temp_minus27;
  public  static int  tempMinus28 = com.solriria.weatherhere.free.R.drawable.temp_minus28;
  public  static int  tempMinus29 = com.solriria.weatherhere.free.R.drawable.temp_minus29;
  public  static int  tempMinus30 = com.solriria.weatherhere.free.R.drawable.temp_minus30;
  public  static int  tempMinus31 = com.solriria.weatherhere.free.R.drawable.temp_minus31;
  public  static int  tempMinus32 = com.solriria.weatherhere.free.R.drawable.temp_minus32;
  public  static int  tempMinus33 = com.solriria.weatherhere.free.R.drawable.temp_minus33;
  public  static int  tempMinus34 = com.solriria.weatherhere.free.R.drawable.temp_minus34;
  public  static int  tempMinus35 = com.solriria.weatherhere.free.R.drawable.temp_minus35;
  public  static int  tempMinus36 = com.solriria.weatherhere.free.R.drawable.temp_minus36;
  public  static int  tempMinus37 = com.solriria.weatherhere.free.R.drawable.temp_minus37;
  public  static int  tempMinus38 = com.solriria.weatherhere.free.R.drawable.temp_minus38;
  public  static int  tempMinus39 = com.solriria.weatherhere.free.R.drawable.temp_minus39;
  public  static int  tempMinus40 = com.solriria.weatherhere.free.R.drawable.temp_minus40;
  public  static int  tempMinus41 = com.solriria.weatherhere.free.R.drawable.temp_minus41;
  public  static int  tempMinus42 = com.solriria.weatherhere.free.R.drawable.temp_minus42;
  public  static int  tempMinus43 = com.solriria.weatherhere.free.R.drawable.temp_minus43;
  public  static int  tempMinus44 = com.solriria.weatherhere.free.R.drawable.temp_minus44;
  public  static int  tempMinus45 = com.solriria.weatherhere.free.R.drawable.temp_minus45;
  public  static int  tempMinus46 = com.solriria.weatherhere.free.R.drawable.temp_minus46;
  public  static int  tempMinus47 = com.solriria.weatherhere.free.R.drawable.temp_minus47;
  public  static int  tempMinus48 = com.solriria.weatherhere.free.R.drawable.temp_minus48;
  public  static int  tempMinus49 = com.solriria.weatherhere.free.R.drawable.temp_minus49;
  public  static int  tempMinus50 = com.solriria.weatherhere.free.R.drawable.temp_minus50;
  public  static int  tempMinus51 = com.solriria.weatherhere.free.R.drawable.temp_minus51;
  public  static int  tempMinus52 = com.solriria.weatherhere.free.R.drawable.temp_minus52;
  public  static int  tempMinus53 = com.solriria.weatherhere.free.R.drawable.temp_minus53;
  public  static int  tempMinus54 = com.solriria.weatherhere.free.R.drawable.temp_minus54;
  public  static int  tempMinus55 = com.solriria.weatherhere.free.R.drawable.temp_minus55;
  public  static int  tempMinus56 = com.solriria.weatherhere.free.R.drawable.temp_minus56;
  public  static int  tempMinus57 = com.solriria.weatherhere.free.R.drawable.temp_minus57;
  public  static int  tempMinus58 = com.solriria.weatherhere.free.R.drawable.temp_minus58;
  public  static int  tempMinus59 = com.solriria.weatherhere.free.R.drawable.temp_minus59;
  public  static int  tempMinus60 = com.solriria.weatherhere.free.R.drawable.temp_minus60;
  public  static int  tempMinus61 = com.solriria.weatherhere.free.R.drawable.temp_minus61;
  public  static int  tempMinus62 = com.solriria.weatherhere.free.R.drawable.temp_minus62;
  public  static int  tempMinus63 = com.solriria.weatherhere.free.R.drawable.temp_minus63;
  public  static int  tempMinus64 = com.solriria.weatherhere.free.R.drawable.temp_minus64;
  public  static int  tempMinus65 = com.solriria.weatherhere.free.R.drawable.temp_minus65;
  public  static int  tempMinus66 = com.solriria.weatherhere.free.R.drawable.temp_minus66;
  public  static int  tempMinus67 = com.solriria.weatherhere.free.R.drawable.temp_minus67;
  public  static int  tempMinus68 = com.solriria.weatherhere.free.R.drawable.temp_minus68;
  public  static int  tempMinus69 = com.solriria.weatherhere.free.R.drawable.temp_minus69;
  public  static int  tempMinus70 = com.solriria.weatherhere.free.R.drawable.temp_minus70;
  public  static int  tempMinus71 = com.solriria.weatherhere.free.R.drawable.temp_minus71;
  public  static int  tempMinus72 = com.solriria.weatherhere.free.R.drawable.temp_minus72;
  public  static int  tempMinus73 = com.solriria.weatherhere.free.R.drawable.temp_minus73;
  public  static int  tempMinus74 = com.solriria.weatherhere.free.R.drawable.temp_minus74;
  public  static int  tempMinus75 = com.solriria.weatherhere.free.R.drawable.temp_minus75;
  public  static int  tempMinus76 = com.solriria.weatherhere.free.R.drawable.temp_minus76;
  public  static int  tempMinus77 = com.solriria.weatherhere.free.R.drawable.temp_minus77;
  public  static int  tempMinus78 = com.solriria.weatherhere.free.R.drawable.temp_minus78;
  public  static int  tempMinus79 = com.solriria.weatherhere.free.R.drawable.temp_minus79;
  public  static int  tempMinus80 = com.solriria.weatherhere.free.R.drawable.temp_minus80;
  public  static int  tempMinus81 = com.solriria.weatherhere.free.R.drawable.temp_minus81;
  public  static int  tempMinus82 = com.solriria.weatherhere.free.R.drawable.temp_minus82;
  public  static int  tempMinus83 = com.solriria.weatherhere.free.R.drawable.temp_minus83;
  public  static int  tempMinus84 = com.solriria.weatherhere.free.R.drawable.temp_minus84;
  public  static int  tempMinus85 = com.solriria.weatherhere.free.R.drawable.temp_minus85;
  public  static int  tempMinus86 = com.solriria.weatherhere.free.R.drawable.temp_minus86;
  public  static int  tempMinus87 = com.solriria.weatherhere.free.R.drawable.temp_minus87;
  public  static int  tempMinus88 = com.solriria.weatherhere.free.R.drawable.temp_minus88;
  public  static int  tempMinus89 = com.solriria.weatherhere.free.R.drawable.temp_minus89;
  public  static int  tempMinus90 = com.solriria.weatherhere.free.R.drawable.temp_minus90;
  /**
   * tempUnknown has no number in its name, so it lies outside the minus 90 to 140 run and has to
   * be picked by name.
   */
  public  static int  tempUnknown = com.solriria.weatherhere.free.R.drawable.temp_unknown;
  public  static int  icUpdate = com.solriria.weatherhere.free.R.drawable.ic_update;
  public  static int  icConfigure = com.solriria.weatherhere.free.R.drawable.ic_configure;
  public  static int  widgetNoIcon = com.solriria.weatherhere.free.R.drawable.widget_no_icon;
  public  static int  widgetError = com.solriria.weatherhere.free.R.drawable.widget_error;

  /**
   * Values also declares tabSelected and tabUnselected. These two hold drawable ids and the ones
   * in Values hold colour ids, so qualify them by class when both are statically imported.
   */
  public static int tabSelected = com.solriria.weatherhere.free.R.drawable.main_tab_selected;
  public static int tabUnselected = com.solriria.weatherhere.free.R.drawable.main_tab_unselected;
  public static int unitsFahrenheit = com.solriria.weatherhere.free.R.drawable.main_units_f;
  public static int unitsCelsius = com.solriria.weatherhere.free.R.drawable.main_units_c;
  public static int unitsKelvin = com.solriria.weatherhere.free.R.drawable.main_units_k;
  public static int iconAmazon = com.solriria.weatherhere.free.R.drawable.main_icon_amazon;
  public static int iconTabOptions = com.solriria.weatherhere.free.R.drawable.main_icon_tab_options;
  public static int iconAlerts = com.solriria.weatherhere.free.R.drawable.main_icon_alerts;
  public static int iconWeb = com.solriria.weatherhere.free.R.drawable.main_icon_web;
    /**
     * From here on the short R is used. Through the import it is the same class as the fully
     * qualified com.solriria.weatherhere.free.R above.
     */
    public static int legendBaseReflectivity = R.drawable.maps_legend_base_reflectivity;
    public static int legendCompositeReflectivity = R.drawable.maps_legend_composite_reflectivity;
    public static int legendOneHourPrecipitation = R.drawable.maps_legend_one_hour_precipitation;
    public static int legendPrecipitation = R.drawable.maps_legend_precipitation;
    public static int legendRadar = R.drawable.maps_legend_radar;
    public static int legendForecastChart = R.drawable.maps_legend_forecast_chart;
    /**
     * Unlike its neighbours, this field's name does not follow its resource; it copies
     * maps_legend_forecast_chart_alt.
     */
    public static int forecastChartMaxZoom = R.drawable.maps_legend_forecast_chart_alt;
    public static int legendSmoke = R.drawable.maps_legend_smoke;
    public static int legendDust = R.drawable.maps_legend_dust;
    public static int legendParticulates = R.drawable.maps_legend_particulates;
    public static int legendOzone = R.drawable.maps_legend_ozone;
    public static int icPlay = R.drawable.maps_ic_play;
    public static int icPause = R.drawable.maps_ic_pause;
    public static int icLoading = R.drawable.maps_ic_loading;
    /**
     * smallIcon copies an alerts_ resource even though it sits among the maps_ entries, and its
     * field name carries no prefix to show that.
     */
    public static int smallIcon = R.drawable.alerts_small_icon;
  public  static int  locationBackground = R.drawable.location_background;

  public  static int  locationBackgroundActive = R.drawable.location_background_active;

    /**
     * defaultIcon, cornerBadge and staleWarning copy forecast_ resources, and the maps legends
     * resume after them with legendLightning.
     */
    public static int defaultIcon = R.drawable.forecast_default_icon;
    public static int cornerBadge = R.drawable.forecast_corner_badge;
    public static int staleWarning = R.drawable.forecast_stale_warning;
    public static int legendLightning = R.drawable.maps_legend_lightning;
    public static int legendTropical = R.drawable.maps_legend_tropical;
    public static int legendStormSurge = R.drawable.maps_legend_storm_surge;
    public static int legendAlerts = R.drawable.maps_legend_alerts;
    public static int legendNdfd = R.drawable.maps_legend_ndfd;
}
