/*
 * Streams one randomly chosen MJPEG camera and renders its latest frame as a rotating 3D plane, a
 * huge backdrop and a few colored polygons, surrounded by static textured images. The capture
 * library calls captureMJPEGEvent, which stores each frame in next_img; draw and Parts.Pdraw read
 * that field. change(), run from draw every 1000 frames and on each mouse press, restarts capture
 * on a new camera, gives every Parts new targets and reloads the floor texture.
 */
import it.lilik.capturemjpeg.CaptureMJPEG;

import processing.core.PApplet;
import processing.core.PImage;

public class test_img4_3 extends PApplet {

	private CaptureMJPEG capture;
	/**
	 * Stays null until the first frame arrives, so draw skips the camera plane and the polygons
	 * until then.
	 */
	private PImage next_img = null;

	PImage pigeonImg;
	PImage sdImg;
	PImage woodImg;
	PImage treeImg;

	float rot;

	Parts[] part;

	/**
	 * Eased copies of the mouse position that steer the scene rotation in draw.
	 */
	float mosX;
	float mosY;

	String[] urls = new String[4];
	String[] woods = new String[3];

	int part_num = 3;

	public void settings() {
		size(800,600,OPENGL);
		smooth();
	}

	public void setup() {
		urls[0]="http://203.0.113.10/nphMotionJpeg?Resolution=320x240&Quality=Motion";
		urls[1]="http://camera-b.example:8484/nphMotionJpeg?Resolution=320x240&Quality=Motion";
		urls[2]="http://camera-c.example/nphMotionJpeg?Resolution=320x240&Quality=Motion";
		urls[3]="http://camera-d.example/nphMotionJpeg?Resolution=320x240&Quality=Motion";

		// The cast of random(urls.length) gives 0..3, one per urls entry.
		int cam_num = (int)random(urls.length);
		woods[0]="wood3.jpg";
		woods[1]="wood2.jpg";
		woods[2]="wood5.jpg";

		capture = new CaptureMJPEG(this,urls[cam_num]);
		capture.startCapture();

		frameRate(120);

		part = new Parts[part_num];
		for(int i=0;i<part_num;i++){
			// Start points fall inside the 320x240 frame so they can be used as pixel coordinates
			// for color sampling.
			part[i] = new Parts(PApplet.parseInt(random(0,320)),PApplet.parseInt(random(0,240)),PApplet.parseInt(random(-240,240)));
		}

		int wood_num = (int)random(woods.length);
		pigeonImg = loadImage("pigeon.png");
		sdImg = loadImage("sd.png");
		woodImg = loadImage(woods[wood_num]);
		treeImg = loadImage("tree.png");
	}

	public void draw() {
		// Fires on frames 100, 1100, 2100 and so on.
		if(frameCount % 1000 == 100) change();

		background(255,0,180);
		ambientLight(100,100,100);
		pointLight(255,255,255,width/2,height/2,400);

		rot += 0.002f;

		// Moves a tenth of the remaining gap per frame: with mouseX 400 and mosX 0, mosX becomes
		// 40.
		mosX += (mouseX - mosX) / 10;
		mosY += (mouseY - mosY) / 10;

		pushMatrix();
		translate(0,0,-220);
		popMatrix();
		
		pushMatrix();
		translate(width/2,height/2);
		rotateY(rot+(mosX/200));
		// Tilt is zero with the mouse at mid-height; with height 600 and mosY 600 it is 30
		// degrees.
		rotateX(radians((mosY-(height/2))/10));
		if ( next_img != null ) {  
			// The frame is centered on the rotated origin, so Pdraw shifts its pixel position by
			// -160 and -120 to land on this image.
			image(next_img,-160,-120,320,240);
			for(int i=0;i<part_num;i++){
				part[i].Pdraw();
			}
		}

		fill(255);
		// 背景壁画
		pushMatrix();
		translate(0,-100,2000);  
		if ( next_img != null ) {  
			image(next_img,-2000,-1200,4024,2400);
		}
		popMatrix();

		// 床
		pushMatrix();
		translate(200,200,100);  
		rotateX(radians(90));  
		image(woodImg,-250,-250,500,500);
		popMatrix();

		// 遠竹
		pushMatrix();
		translate(240,-120,240);  
		image(treeImg,0,0,330/2,624/2);
		popMatrix();
		
		// SD君
		pushMatrix();
		translate(-150,-200,150);  
		rotateY(radians(45));  
		image(sdImg,0,0,120,120);
		rotateY(radians(45));  
		translate(200,-10,10);  
		image(sdImg,0,0,50,50);
		popMatrix();
		
		//鳩
		translate(0,-50,100);  
		rotateY(radians(90));  
		image(pigeonImg,50,0);
		popMatrix();
		
	}

	public void captureMJPEGEvent(PImage next_img) {
		this.next_img = next_img;
	}

	/**
	 * Each part keeps current and target values and eases toward the targets by 1/_speed of the
	 * gap per Pdraw.
	 */
	class Parts{
		float posx, posy, posz;
		float t_posx, t_posy, t_posz;
		int[] rand = new int[12];
		int[] t_rand = new int[12];
		float _speed;

		Parts(int x,int y,int z){

			_speed = random(5,120);
			posx = x;		
			posy = y;
			posz = z;

			t_posx = x;		
			t_posy = y;
			t_posz = z;
			for(int k=0;k<12;k++){
				// Twelve ints are four x,y,z vertex triples for the polygon.
				rand[k] = PApplet.parseInt(random(-320-6, 320+6));
				t_rand[k] = PApplet.parseInt(random(-320-6, 320+6));
			}
		}

		public void update(int x,int y, int z){
			t_posx = x;		
			t_posy = y;
			t_posz = z;
			for(int k=0;k<12;k++){
				t_rand[k] = PApplet.parseInt(random(-320-6, 320+6));
			}

		}

		public void Pdraw(){	
			posx += (t_posx - posx) / _speed;
			posy += (t_posy - posy) / _speed;
			posz += (t_posz - posz) / _speed;

			for(int i=0;i<12;i++){
				// Compound assignment truncates the float step toward zero: a gap of 10 with
				// _speed 20 adds 0.5, so rand is unchanged.
				rand[i] += (t_rand[i] - rand[i]) / _speed;
			}

			// Only reached when next_img is non-null, since draw checks it first.
			int col = next_img.get(PApplet.parseInt(posx),PApplet.parseInt(posy));
			noStroke();
			fill(col,255);
			beginShape();
			vertex(posx-160, posy-120,0);//LeftUp
			vertex(rand[0],rand[1],rand[2]);//p1
			vertex(rand[3],rand[4],rand[5]);//p2
			vertex(rand[6],rand[7],rand[8]);//p4
			vertex(rand[9],rand[10],rand[11]);//p3
			vertex(posx-160, posy-120,0);
			endShape(CLOSE);

		}

	}

	public void mousePressed(){
		change();
	}

	public void change(){
		int cam_num = (int)random(urls.length);
		// The running capture is stopped before its reference is replaced.
		capture.stopCapture();
		capture = new CaptureMJPEG(this,urls[cam_num]);
		capture.startCapture();
		for(int i=0;i<part_num;i++){
			part[i].update(PApplet.parseInt(random(0,320)),PApplet.parseInt(random(0,240)),PApplet.parseInt(random(-240,240)));
		}
		int wood_num = (int)random(woods.length);
		woodImg = loadImage(woods[wood_num]);
	}

	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "test_img4_3" });
	}

}
