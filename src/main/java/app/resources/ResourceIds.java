/*
 * Holds styleable attribute id arrays and, for two of them, named index constants that point into
 * those arrays. Each array lists its values in ascending numeric order. Inserting or removing a
 * value shifts every later position, so the index constants must be kept in step with the array
 * they refer to.
 */
package app.resources;

/**
 * Styleable attribute arrays and the indices into them.
 */
public abstract class ResourceIds 
{
	/**
	 * Five entries; its first value also appears first in iconAttrs.
	 */
	public static int[] toolbarAttrs = 
		{
			16843173,
			16843551,
			16844359, 
			2130968672,
			2130969281
		};
	
	/**
	 * Twelve entries, addressed by the listAttrs_ constants below through positions 0 to 11.
	 */
	public static int[] listAttrs = 
		{
			2130968666,
			2130968667, 
	        2130969030, 
	        2130969031, 
	        2130969032, 
	        2130969132, 
	        2130969133, 
	        2130969276, 
	        2130969461, 
	        2130969673, 
	        2130969674, 
	        2130969675 
		};
	
	// Indices into listAttrs
	public static int listAttrs_backgroundColor;
	public static int listAttrs_backgroundDrawablePortrait = 1;
	public static int listAttrs_cacheColorHint = 2;
	public static int listAttrs_divider = 3;
	public static int listAttrs_dividerHeight = 4;
	public static int listAttrs_entries = 5;
	public static int listAttrs_footerBackgroundDrawablePortrait = 6;
	public static int listAttrs_headerViewClass = 7;
	public static int listAttrs_initialLabel = 8;
	public static int listAttrs_reselectItemChangesViewClass = 9;
	public static int listAttrs_selectionMode = 10;
	/**
	 * Last valid index: listAttrs has 12 entries, so 11 is the highest position.
	 */
	public static int listAttrs_selectorDrawable = 11;
	
	/**
	 * Ten entries, addressed by the sliderAttrs_ constants through positions 0 to 9.
	 */
	public static int[] sliderAttrs =
		{
			2130969296,
			2130969351,
			2130969352,
			2130969353,
			2130969364,
			2130969365,
			2130969366,
			2130969367,
			2130969369,
			2130969373
		};
	
	// Indices into sliderAttrs
	public static int sliderAttrs_ascending;
	public static int sliderAttrs_hasContinuousColors = 1;
	public static int sliderAttrs_hasDrawerHandle = 2;
	public static int sliderAttrs_handleImageHeight = 3;
	public static int sliderAttrs_horizontalGravity = 4;
	public static int sliderAttrs_message = 5;
	public static int sliderAttrs_morphThumb = 6;
	public static int sliderAttrs_numTicks = 7;
	public static int sliderAttrs_onColor = 8;
	public static int sliderAttrs_threeState = 9;
	
	/**
	 * Seven entries with no index constants declared here, so valid positions run 0 to 6.
	 */
	public static int[] spinnerAttrs =
		{
			2130969170,
			2130969171,
			2130969172,
			2130969173,
			2130969174,
			2130969175,
			2130969176
		};
	
	/**
	 * Ten entries: five small values followed by five larger ones, still in ascending order.
	 */
	public static int[] checkAttrs =
		{
			16844082,
			16844083,
			16844095,
			16844143,
			16844144,
			2130969168,
			2130969177,
			2130969178,
			2130969179,
			2130969941
		};
	
	/**
	 * Twelve entries, valid positions 0 to 11.
	 */
	public static int[] textAttrs =  {
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172, 
		16843265, 
		16843275,
		16844048,
		16844049,
		16844050, 
		16844051 
	};
	
	public static int[] iconAttrs = {
		16843173, 
		16844052 
	};
	
	/**
	 * Twelve entries, valid positions 0 to 11.
	 */
	public static int[] frameAttrs = {
		16842948, 
		16842987,
		16842993, 
		2130969124,
		2130969125,
		2130969126, 
		2130969127, 
		2130969128, 
		2130969295, 
		2130969630, 
		2130969699,
		2130969714
	};
}
