/*
 * Processing sketch that turns base.gif into a grid of flat-coloured squares, each drawn in the
 * nearest of the first nbCou palette entries and labelled with that entry's character from symb.
 * The first frames show a two-button menu; a click sets choixAlgo, the next frame runs population
 * once to rank 256 colour buckets into the palette, and every later frame redraws the grid. The
 * mouse sets the colour count (X) and the tile size (Y), and holding the button saves four images.
 * The grid, palette, tCar and nbCou are fields shared by the sketch and its inner classes.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * Turns a photo into a grid of squares, each painted with the nearest
 * palette colour and marked with the symbol of that colour.
 */
public class sketch_080306a extends PApplet {

	PImage base;
	PFont font;
	/**
	 * Holds at most a million squares; the grid is built once at the smallest tile size, so it has
	 * the most squares any later tile size can use.
	 */
	Carres[] carre = new Carres[1000000];
	int nbCarres;
	int tCarDepart = 5;
	int tCar = tCarDepart;
	int nbCou = 16 ;
	int nbCx;
	int nbCy;
	int choixAlgo = 0 ;
	int divSpec = 16;
	float[][][] denit= new float[divSpec][divSpec][divSpec];// score of each colour bucket, indexed [r][g][b]
	/**
	 * Integer division gives 16, so bucket a covers channel values a*16 to a*16+15 and stands for
	 * the colour a*16.
	 */
	float rapo = 256 / divSpec ;
	Palettes[] palette = new Palettes[256];
	int phase = 0 ; // 0: menu, 1: palette computation, 2: running
	String symb = "\u00a4\u00b6\u00a7!#$%&'()*+,-./0123456789:;<@>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_`abcdefghijklmnopqrstuvwxyz{|}~\u007f\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00a2\u00a3\u00a5P\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u00a6\u00df\u00b5\u00b1\u00b0\u2022\u00b7\u00b2\u20ac\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u0178\u00a8\u00a9\u00ae\u00af\u00b3\u00b4\u00b8\u00b9\u00be\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00e3\u00f0\u00f5\u00f7\u00f8\u00fc\u00fd\u00fe\u00a4\u00b6\u00a7!#$%&'()*+,-./0123456789:;<@>?@ABCDEFGH" ;


	public void setup() {
		this.smooth();
		font = loadFont("CourierNewPSMT-12.vlw");
		this.textFont(font, 30);
		this.textAlign( CENTER );
		this.colorMode(RGB);
		base = loadImage("base.gif");
		this.size(base.width , base.height, JAVA2D);
		// Grid size in tiles, not pixels; for example a 640x480 image with 5-pixel tiles gives
		// 128x96 = 12288 squares.
		nbCx = base.width / tCar;
		nbCy = base.height / tCar;
		nbCarres = nbCx * nbCy;
		for (int i = 0; i < nbCarres; i++) {
			// Square i sits at column i % nbCx and row i / nbCx; with nbCx 128, square 130 is
			// column 2, row 1.
			float x = i % nbCx;
			float y = i / nbCx;
			carre[i] = new Carres(x, y, i);
		}
		for (int i = 0; i < 256; i++) {
			palette[i] = new Palettes(i);
		}
	}

	public void draw() {
		if (phase == 0) {
			loadi();
			choixAlgoF();
		} else if (phase == 1) {
			population();
			phase++;
		} else if (phase == 2) {
			background(0);
			regle();
			// changeCouleur increments fil, so the counts must be cleared each frame or they would
			// pile up across frames.
			filZero();
			approche() ;
			afficheNombres();
			regleaff();
			enreg();
		}
	}
	public void filZero(){
		for (int i = 0; i < 256; i++) {
			palette[i].fil = 0;
		}
	}

	public void afficheNombres() {		
		for (int i = 0; i < nbCarres; i++) {
			carre[i].nombre(false);
		}
	}

	public void choixAlgoF() {
		if (choixAlgo == 0) {
			fill(255);
			this.rect(0, 0, width / 2 - 2, 40);
			this.rect(width / 2, 0, width / 2 - 2, 40);
			this.textFont(font, 10);
			fill(0);
			this.text("Algo 1", width / 4, 20);
			this.text("Algo 2", width / 2 + width / 4, 20);
			// loadi repaints the screen with the loading text, which stays up while the next frame
			// runs the slow population pass.
			if (mousePressed) {
				if (mouseX < width / 2) {
					choixAlgo = 1;
				} else {
					choixAlgo = 2;
				}
				loadi();
				phase++;
			}
		}
	}
	public void loadi() {
		background(0);
		fill(255);
		this.text("loading", width / 2, height / 2);
	}

	public void regle() {
		// Mouse X maps linearly to 1..256 colours (the middle of a 640-wide window gives 128), and
		// mouse Y maps to 0..40 but is clamped to at least 5 pixels per tile.
		nbCou = constrain(mouseX * 256 / width, 1, 256);
		tCar = constrain(mouseY * 40/ height, tCarDepart, 40);
	}

	public void regleaff() {
		fill(255);
		stroke(0);
		this.rect(width - 80, height - 80, 60, 35);
		this.textFont(font, 30);
		fill(0);
		this.text(nbCou, width - 50, height - 50);
	}

	/**
	 * Draws all 256 palette entries as a row of 3-pixel squares.
	 */
	public void testPalette() {
		for (int i = 0; i < 256; i++) {
			fill(palette[i].rou, palette[i].ver, palette[i].ble);
			this.rect(i * 3, 10, 3, 3);
		}
	}

	public void population() { // fill the palette with the colours likely to fit the picture

		if (choixAlgo == 1) {
			// average distance of every pixel to each bucket colour
			for (int a = 0; a < divSpec; a++) {
				for (int b = 0; b < divSpec; b++) {
					for (int c = 0; c < divSpec; c++) {
						denit[a][b][c] = 0;						
						// Each bucket scans every pixel, so this costs 4096 passes over the image;
						// dividing each distance by the pixel count leaves the mean distance in
						// denit.
						for (int px = 0; px < (width * height); px++) {
							float L = longueur2  (red(base.pixels[px]),
									green(base.pixels[px]),
									blue(base.pixels[px]), 
									a*rapo, b*rapo, c*rapo);
							L /= (width * height);
							denit[a][b][c] += L;
						}						
					}
				}
			}
			// pick buckets by increasing distance
			float worst;
			int ax = 0;
			int bx = 0;
			int cx = 0;
			int ap = -1; // no pick yet, so no bucket is excluded
			int bp = 0;
			int cp = 0;
			float worstP = 0;
			// Each round takes the lowest score not below the previous pick's score, so entries
			// come out in increasing mean distance and ties are still reachable.
			for (int r = 0; r < 256; r++) {
				worst = 512;
				for (int a = 0; a < divSpec; a++) {
					for (int b = 0; b < divSpec; b++) {
						for (int c = 0; c < divSpec; c++) {
							// Each pick scores no less than the previous pick, which was set to 512 so
							// that it is not taken again.
							if ((ap != a || bp != b || cp != c) && denit[a][b][c] < worst && denit[a][b][c] >= worstP) {
																// exclude previous pick
								ax = a;
								bx = b;
								cx = c;
								worst = denit[a][b][c];
							}
						}
					}
				}
				ap = ax ;
				bp = bx ;
				cp = cx ;
				worstP = worst ;
				// 512 is above the largest possible RGB distance (about 441.7), so with the strict
				// comparison against worst this bucket cannot win again.
				denit[ax][bx][cx] = 512;
				palette[r].rou = ax * rapo;
				palette[r].ver = bx * rapo; 
				palette[r].ble = cx * rapo; 
			}
		}
		if (choixAlgo == 2) {
			// count the pixels falling in each bucket
			for (int px = 0; px < (width * height); px++) {
				// For example red 200 gives floor(12.5) = 12; 255 gives 15, so indices stay inside
				// 0..15. The counts start from zero because Java zero-fills the array and nothing
				// else writes to it before this.
				denit[floor(red(base.pixels[px]) / rapo)]
				     [floor(green(base.pixels[px]) / rapo)]
				      [floor(blue(base.pixels[px]) / rapo)]++;
			} 
			// pick buckets by decreasing count
			float best;
			int ax = 0;
			int bx = 0;
			int cx = 0;
			int ap = -1; // no pick yet, so no bucket is excluded
			int bp = 0;
			int cp = 0;
			// No bucket can hold more pixels than the image has, so the first round is
			// unrestricted.
			float bestP = width * height ;
			for (int r = 0; r < 256; r++) {
				best = 0;
				for (int a = 0; a < divSpec ; a++) {
					for (int b = 0; b < divSpec ; b++) {
						for (int c = 0; c < divSpec ; c++) {
							// The strict test against best starting at 0 means empty buckets are
							// never chosen.
							if ((ap != a || bp != b || cp != c) && denit[a][b][c] > best && denit[a][b][c] <= bestP) {
																// exclude previous pick
								ax = a;
								bx = b;
								cx = c;
								best = denit[a][b][c];
							}
						}
					}
				}				
				ap = ax ;
				bp = bx ;
				cp = cx ;
				bestP = best ;
				// An emptied pick is not taken again, so a bucket tied with it comes next. If no
				// bucket qualifies, ax/bx/cx keep their last values.
				denit[ax][bx][cx] = 0;
				palette[r].rou = ax * rapo;
				palette[r].ver = bx * rapo; 
				palette[r].ble = cx * rapo; 
			}
		}
	}
	public void approche(){
		for (int i = 0; i < nbCarres; i++) {
			// Outlined tiles for the live view and the pattern image; approche2 draws the same
			// tiles without outlines.
			carre[i].changeCouleur(true);
		}
	}
	public void approche2(){
		for (int i = 0; i < nbCarres; i++) {
			carre[i].changeCouleur(false);
		}
	}


	public float longueur(float x1, float y1, float x2, float y2) {
		return sqrt(sq(x1 - x2) + sq(y1 -y2)) ;
	}

	public float longueur2(float r1, float g1, float b1, float r2, float g2, float b2) {
		// Squaring the inner square root cancels it, so this is plain Euclidean RGB distance:
		// black to white gives sqrt(3*255²), about 441.7.
		return sqrt(sq(sqrt(sq(r1 - r2) + sq(g1 - g2))) + sq(b1 -b2)) ;
	}

	public void affichePalettes() {
		background(255);
		for (int i=0;i<nbCou;i++){
			// Entries are laid out ten per column; with 25 colours, floor(24/10)+1 = 3 columns,
			// and entry 13 goes to column 1, row 3.
			int cols = floor( (float) (nbCou-1) / 10 ) + 1 ;
			float px = floor( (float) i / 10 ) * this.width / cols;
			float py = (i % 10 ) * this.height / 10 ;
			fill(palette[i].rou, palette[i].ver, palette[i].ble);
			float sz = (height/10) -3 ;
			rect(px+1,py+1,sz, sz);
			int div = 5 ;
			this.textFont(font, sz/div);
			this.textAlign(LEFT);
			fill(0);
			text(symb.charAt(i) , px + sz + 4, py + (sz/div)  );
			text("R"+ (int) palette[i].rou, px + sz + 4, py + (sz/div)*2);
			text("V"+ (int) palette[i].ver, px + sz + 4, py + (sz/div)*3);
			text("B"+ (int) palette[i].ble, px + sz + 4, py + (sz/div)*4);
			// fil shows how many tiles used this colour in the most recent approche pass.
			text("F"+ (int) palette[i].fil, px + sz + 4, py + (sz/div)*5   );
			this.textAlign(CENTER);
		}
	}

	public void traceBlanc(){
		for (int i = 0; i < nbCarres; i++) {
			carre[i].traceJuste();
		}
	}

	/**
	 * Runs on every frame the button is held; the outline image comes first, then the flat render,
	 * then outlines with symbols after clearing fil (approche2 has already counted once), then the
	 * palette sheet.
	 */
	public void enreg() {
		if (mousePressed) {
			background(0);
			traceBlanc() ;
			for (int i = 0; i < nbCarres; i++) {
				carre[i].nombre(true);
			}
			save("map.tif");

			approche2() ;
			save("rendu.tif");
			
			filZero();
			approche() ;
			afficheNombres() ;
			save("patron.tif");
			
			affichePalettes() ;
			save("palette.tif");
		}
	}
	/*-----------------------------------------------------------------Carres
	 */
	class Carres {
		float x;	float y;
		float rou;	float ver;	float ble;
		float rou2;	float ver2;	float ble2;
		int nb;
		int palUtil;

		public void changeCouleur(boolean m){
			// Squares whose tile would not end before the right or bottom edge are skipped, which
			// drops grid entries beyond the image when tCar grows.
			if (x * tCar + tCar < width && y * tCar + tCar < height) {
				if (m==true){
					stroke(0);
				} else noStroke();					
				ble = 0; ver = 0; rou = 0;
				// Walks the tile row by row: with tCar 5, k = 7 reads column 2 of row 1 inside the
				// tile.
				for (int k = 0; k < sq(tCar) ; k++) {
					rou += red(base.get( (int)x * tCar + k % tCar ,  (int)y * tCar + k / tCar ));	
					ver += green(base.get( (int)x * tCar + k % tCar  ,  (int)y * tCar + k / tCar ));
					ble += blue(base.get( (int)x * tCar + k % tCar  ,  (int)y * tCar + k / tCar ));
				}							
				rou = rou / sq(tCar);
				ver = ver / sq(tCar);
				ble = ble / sq(tCar);

				// nearest palette colour among the nbCou first ones
				float longu = longueur2(rou, ver, ble, palette[0].rou, palette[0].ver, palette[0].ble);
				int lgt = 0;
				// The strict comparison keeps the lowest index when two entries are equally near.
				for(int p = 0 ; p < nbCou ; p++){
					float longuTest = longueur2(rou, ver, ble, palette[p].rou, palette[p].ver, palette[p].ble);
					if (longuTest < longu) {
						longu = longuTest ;
						lgt = p ;
					}
				}
				
				rou2 = palette[lgt].rou;
				ver2 = palette[lgt].ver;
				ble2 = palette[lgt].ble;
				palette[lgt].fil++;
				// palUtil is read later by nombre to choose the tile's symbol.
				palUtil = lgt ;
				fill(rou2, ver2, ble2);
				rect(x * tCar, y * tCar, tCar, tCar);
			}
		}
		public void nombre(boolean b){			
			if (x * tCar + tCar < width && y * tCar + tCar < height) {
				// The font follows the tile size but is capped at 10.
				textFont(font, constrain(tCar,1,10));

				// A colour farther from black than from white is light, so it gets black text;
				// otherwise white. Passing true forces black for the white map.
				if (longueur2(rou2, ver2, ble2, 0, 0, 0) > longueur2(rou2, ver2, ble2, 255, 255, 255)) {
					fill(0);
				} else {
					fill(255);
				}
				if(b) fill(0);
				
				// Text is centred horizontally in the tile and its baseline sits three quarters
				// down.
				text( symb.charAt(palUtil) , x * tCar + tCar/2, y * tCar + tCar*3/4 );
			}
		}
		public void traceJuste(){
			if (x * tCar + tCar < width && y * tCar + tCar < height) {
				stroke(0);
				fill(255);
				rect(x * tCar, y * tCar, tCar, tCar);
			}
		}
		Carres(float x, float y, int i) {
			nb = i;
			this.x = x;
			this.y = y;
		}
	}
	/*------------------------------------------------------------------palettes
	 */
	class Palettes {
		/**
		 * One palette entry: its bucket colour, the number of tiles that used it (fil) and its
		 * index.
		 */
		float rou;	float ver;	float ble;
		float fil;
		int  nb;

		Palettes(int i) {
			nb = i;
		}
	}

	/*-----------------------------------------------------MAIN
	 */
	public static void main(String args[]) {
		// Starts the sketch by class name.
		PApplet.main(new String[] { "sketch_080306a" });
	}
}
