package unnamed;

public final class HsvColor {
	
	private static final int MAX_SAT = 100;
	private static final int MAX_VALUE = 100;
	private int red, green,blue;
	private int hue, saturation,value;
	/**
	 * @param hueDegrees
	 *            hue
	 * @param saturationPercent
	 *            saturation as percentage
	 * @param valuePercent
	 *            value as percentage
	 * @return returns an ARGB value with an alpha of 255 
	 */
	public final int hsvToRgb(int hueDegrees, int saturationPercent, int valuePercent) {
		int r, g, b;
		// Percentages become 0..255, e.g. 50 becomes 127.
		int h = hueDegrees, 
			s = (saturationPercent * 255) / MAX_SAT,
			v = (valuePercent * 255) / MAX_VALUE;
		if (s == 0) {
			r = g = b = v;
		} else {
			// 360 degrees is the same as 0
			if (h == 360) {
				h = 0;
			}
			// the color wheel consists of 6 sectors. Figure out which sector
			// you're in.
			int sectorPos = h % 60;
			int sectorNumber = (h / 60);
			// get the basic characteristics of the sector
			// this is used in a number of calculations.
			int vs = v * s;
			int p = v - vs / 255;
			int q = v - vs * sectorPos / (60 * 255);// falls across the sector
			int t = v - vs * (60 - sectorPos) / (60 * 255);// rises across the sector
			// Hues 0 to 359 give sectors 0 to 5; hues above 360 reach the default and give black.
			switch (sectorNumber) {
				case 0:
					r = v;
					g = t;
					b = p;
					break;
				case 1:
					r = q;
					g = v;
					b = p;
					break;
				case 2:
					r = p;
					g = v;
					b = t;
					break;
				case 3:
					r = p;
					g = q;
					b = v;
					break;
				case 4:
					r = t;
					g = p;
					b = v;
					break;
				case 5:
					r = v;
					g = p;
					b = q;
					break;
				default:
					r = g = b = 0;
					break;
			}
		}
		this.red=r;
		this.green=g;
		this.blue =b;
		return toArgb(red,green,blue);
	}
	
	// returns hue << 16 | saturation << 8 | value
	public final int rgbToHsv(int r, int g, int b){
		int max;
		int min;
		
		min = Math.min(Math.min(r, g), b);
		max = Math.max(Math.max(r, g), b);
		value=max;
		if(min == max){
			hue=0;
		
		}else {
		// When two channels tie for the maximum the later test wins, so the order of these checks
		// sets the hue.
		if(r == value){
			hue = 		0+ 60  * (g - b) / ( value - min );
		}
		if(g == value){	
			hue = 120 + 60  * (b - r) / (value - min);
		}
		if(b == value){
			hue = 240 + 60  * (r - g) / (value - min);
		}
		}
		// Only the red branch goes negative, e.g. r=255, g=0, b=51 gives -12, stored as 348.
		if(hue < 0){
			hue += 360;
		}
		if(value == 0){
			saturation = 0;
		}else {
			saturation = (value-min)*MAX_SAT/value;
		}
		// Truncates to percent, e.g. 254 becomes 99.
		value = value * MAX_VALUE/255;
		// Pure red gives 0x6464: hue 0, saturation 100, value 100.
		return (MathUtil.clamp(hue,0,360) << 16) | (MathUtil.clamp(saturation,0,MAX_SAT) << 8) | MathUtil.clamp(value,0,MAX_VALUE);
	}
	public final int packedRgbToHsv(int rgb){
		red = (rgb >> 16) & 0xFF;
		green = (rgb >> 8) & 0xFF;
		blue = rgb & 0xFF;
		return rgbToHsv(red, green, blue);
	}


	/**
	 * Clamping keeps an out-of-range channel from spilling into the neighbouring bits.
	 */
	private int toArgb(int r,int g,int b) {
		r = MathUtil.clamp(r,0,255);
		g =  MathUtil.clamp(g,0,255) ;
		b = MathUtil.clamp(b,0,255) ;
		return (0xff << 24) | (r << 16) | (g << 8) | b  ;
	}


}
