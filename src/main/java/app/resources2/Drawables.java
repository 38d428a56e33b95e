package app.resources2;

/**
 * The fields are public static but not final, so any reassignment is seen by every reader, and
 * none can be a switch case label. Every value starts with 0x7f08. Each trailing comment is the
 * same value in decimal, e.g. 0x7f0800af = 2131230720 + 175 = 2131230895, so change the hex and
 * the comment together.
 */
public abstract class Drawables
{

  /**
   * File order is not value order. The numbered entries are listed letter by letter, but their
   * values run digit by digit.
   */
  public  static int  drawableLowerA = 0x7f0800af; //id(2131230895)

  public  static int  drawableLowerB = 0x7f080129; //id(2131231017)

  /**
   * drawableLowerC to drawableLowerZ are 24 consecutive values, 0x7f080155 to 0x7f08016c.
   * drawableA continues the run at 0x7f08016d.
   */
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
   * drawableLowerA0 to drawableLowerZ0 are consecutive, 0x7f080187 to 0x7f0801a0. Each
   * drawableLower...1 is 0x34 (52) above its ...0, e.g. 0x7f0801bb − 0x7f080187 = 52, because the
   * 26 drawable...0 values lie in between.
   */
  public  static int  drawableLowerA0 = 0x7f080187; //id(2131231111)

  public  static int  drawableLowerA1 = 0x7f0801bb; //id(2131231163)

  /**
   * drawableLowerA2 stands apart. drawableLowerB2 to drawableLowerZ2 are consecutive, 0x7f080217
   * to 0x7f08022f, and drawableA2 follows at 0x7f080230.
   */
  public  static int  drawableLowerA2 = 0x7f080211; //id(2131231249)

  /**
   * drawableLowerA3 to drawableLowerZ3 are consecutive, 0x7f08024a to 0x7f080263, and drawableA3
   * follows at 0x7f080264.
   */
  public  static int  drawableLowerA3 = 0x7f08024a; //id(2131231306)

  /**
   * The ...4 entries have gaps. drawableLowerA4 to drawableLowerD4 run 0x7f0802c7 to 0x7f0802ca,
   * and then drawableLowerE4 jumps to 0x7f0802db.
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
   * drawableA to drawableZ are 26 consecutive values, 0x7f08016d to 0x7f080186. They are listed
   * after the drawableLower entries, but in value they fall between drawableLowerZ and
   * drawableLowerA0.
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
   * drawableA0 to drawableZ0 are consecutive, 0x7f0801a1 to 0x7f0801ba. Through drawableQ1, each
   * ...1 is again 52 above its ...0, e.g. 0x7f0801d5 − 0x7f0801a1.
   */
  public  static int  drawableA0 = 0x7f0801a1; //id(2131231137)

  public  static int  drawableA1 = 0x7f0801d5; //id(2131231189)

  /**
   * drawableA2 to drawableZ2 are consecutive, 0x7f080230 to 0x7f080249, directly after
   * drawableLowerZ2.
   */
  public  static int  drawableA2 = 0x7f080230; //id(2131231280)

  /**
   * drawableA3 to drawableM3 are consecutive from 0x7f080264. After 0x7f080270 the values skip,
   * e.g. drawableN3 is 0x7f080272.
   */
  public  static int  drawableA3 = 0x7f080264; //id(2131231332)

  /**
   * Only A and B have a ...4 entry here, 0x7f08030d and 0x7f080313, six apart.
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

  /**
   * The ...1 run breaks here. drawableQ1 is 0x7f0801e5 but drawableR1 is 0x7f0801e9, and the gaps
   * widen up to drawableZ1 at 0x7f08020b.
   */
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

}
