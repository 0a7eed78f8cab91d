/*
 * Draws a square dashboard dial with an outer scale (labelled "Rpm" by default), an inner scale
 * (labelled "Speed") and a central disc that shows an air-fuel ratio in a colour chosen by its
 * range. All geometry is laid out in a unit space where the view height is 1, and each canvas is
 * scaled by the view height before drawing. The static parts (black fill, scales, ticks, captions
 * and readout boxes) are painted once into a cached bitmap whenever the size changes. onDraw
 * copies that bitmap, then draws the hands, numeric readouts and AFR disc on top. Callers feed
 * values through setHandRpmTarget, setHandSpeedTarget, setAfrTarget and setStayTunedState; the
 * first two clamp and invalidate, and onDraw steps a spring-like animation that keeps invalidating
 * until the moving position settles.
 */
package com.calmevex.tuneboss.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class CircularGaugePanel extends View {
	private static final String TAG="Circular Gauge Panel";

	//Parameters defining the look of the custom digital gauges panel.
	private int centerRpmValue;
	private int centerSpeedValue;
	
	/**
	 * Inset of the scale circle dbInCircle1Rect from the main circle on each side, in unit-space
	 * coordinates; dbInCircle1MidYOffset shifts that circle vertically.
	 */
	private float dbInCircle1Offset=0.025f;
	private float dbInCircle1MidYOffset=0.0f;
	/**
	 * Size of the outer readout box as fractions of the view height; the box is placed in the gap
	 * at the bottom of the outer scale.
	 */
	private float rpmDisplayWidth=0.15f;
	private float rpmDisplayHeight=0.075f;
	private PointF rpmDisplayCenter=new PointF();
	private PointF dbRightPanelPoint1=new PointF();
	private PointF dbRightPanelPoint2=new PointF();
	private PointF dbRightPanelPoint3=new PointF();
	private PointF dbRightPanelPoint4=new PointF();
	private PointF dbRightPanelPoint5=new PointF();
	private PointF dbRightPanelPoint6=new PointF();
	private PointF dbRightPanelPoint7=new PointF();
	private PointF dbRightPanelPoint8=new PointF();
	private PointF dbRightPanelPoint9=new PointF();
	private PointF dbLeftPanelPoint1=new PointF();
	private PointF dbLeftPanelPoint2=new PointF();
	private PointF dbLeftPanelPoint3=new PointF();
	private PointF dbLeftPanelPoint4=new PointF();
	private PointF dbLeftPanelPoint5=new PointF();
	private PointF dbLeftPanelPoint6=new PointF();
	private PointF dbLeftPanelPoint7=new PointF();
	private PointF dbLeftPanelPoint8=new PointF();
	private PointF dbLeftPanelPoint9=new PointF();
	/**
	 * Radius of the thin ring drawn around the inner scale. The inner scale itself uses a radius
	 * 0.03 smaller (0.27), computed once when the fields are initialised.
	 */
	private float speedGaugeRingRadius=0.3f;
	private float speedGaugeRadius=speedGaugeRingRadius-0.03f;
	private float speedDisplayWidth=0.15f;
	private float speedDisplayHeight=0.075f;
	private PointF speedDisplayCenter=new PointF();
	/**
	 * Radius of the disc drawn by drawCurrSettings, centred on the dials.
	 */
	private float currSettingsRadius=0.10f;
	private float centerOffset=0.085f;
	//The following values are for the outer circle around the tachometer.
	private int minOuterScaleVal=0;
	/**
	 * The min, max and nick values set here are overwritten by readAttrs, which every constructor
	 * runs, in both of its branches.
	 */
	private int maxOuterScaleVal=16;
	private int totalOuterScaleNicks=16;     //Used for converting values to hand angles.
	/**
	 * Degrees left free on each side of the bottom of the dial. The scales span 360 - 2*30 = 300
	 * degrees, from 30 degrees clockwise past the bottom round to 30 degrees before it.
	 */
	private float rpmAngleOffset=30.0f;
	private float currentRpmAngle=0.0f;
	private int minInnerScaleVal=0;
	private int maxInnerScaleVal=200;
	private int totalInnerScaleNicks=10;
	private float speedAngleOffset=30.0f;
	private float currentSpeedAngle=0.0f;
	private Boolean mCustomInnerLabelText=false;
	private Boolean mCustemInnerGaugeParams=false;
	private Boolean mCustomOuterLabelText=false;
	private Boolean mCustemOuterGaugeParams=false;
	//Tick sizes.
	private float bigTick=0.01f;
	private float midTick=0.007f;
	private float smallTick=0.004f;
	private float sGap=0.275f;
	/**
	 * Running label values used only while a scale is being drawn; each scale method resets its
	 * value to 0 afterwards.
	 */
	private int rValue=0;   //temp for value along outer circle
	private int sValue=0;       //temp for value along inner circle
	private float sTextMoveY=0.05f;

    /**
     * Scale conversions derived in readAttrs. Nicks drive the hand angles (value per nick and
     * degrees per nick), and notches drive the drawn tick marks and their labels.
     */
    private float valRpmPerNick;
    private float degreesRpmPerNick;
    private int valRpmPerNotch;
    private int totalOuterScaleNotches;
    private float valSpeedPerNick;
    private float degreesSpeedPerNick;
    private int valSpeedPerNotch;
    private int totalInnerScaleNotches;
    
    /**
     * Every DisplayMult-th notch gets a long tick and a numeric label, and the others get a dot.
     * MaxDisplayVal sets the label range, which can differ from the range the hand is clamped to.
     */
    private int outerScaleDisplayMult;
    private int maxOuterScaleDisplayVal;
    private int innerScaleDisplayMult;
    private int maxInnerScaleDisplayVal;
    
    private float degRpmPerNotch;
    private float degSpeedPerNotch;
    
	private Bitmap background;
	private String mOuterLabelText;
	private String mInnerLabelText;
	//Drawing tools for the RPMs gauge panel.
	private float dbMainCenterX, dbMainCenterY;   //Draw in a bitmap canvas that is 1 width X 1 height.
	private float dbMainCircleInwardOffset;  //Used to get the inner circle inside the outer circle of db.
	private float skt;  //Base stroke thickness.
	private float skt2;
	private float dbRimWidth, dbRimHeight;
	private RectF dbRimRect;
	private RectF dbMainCircleRect;
	private RectF dbMainCircleRectBckGrnd;
	private RectF dbInCircle1Rect;
    private Paint dbRimPaint;
    private Paint dbMainCirclePaint;
    private Paint dbMainCircleBckGrndPaint;
    private Paint dbInCircle1Paint;
    private Paint dbInCircle1PaintBlur;
    private Paint tickRpmPaint, tickSpeedPaint;
    private Paint textRpmPaint, textSpeedPaint;
    
    private RectF rpmDisplayCenterRect;
    private RectF rpmDisplayCenterLabelRect;
    private Paint rpmDisplayCenterPaint;
    private RectF speedDisplayCenterRect;
    private RectF speedDisplayCenterLabelRect;
    private Paint speedDisplayCenterPaint;
    private Path dbRightPanelOutline;
    private Path dbLeftPanelOutline;
    private RectF speedGaugeRingRect;
    private Paint speedGaugeRingPaint;
    private RectF speedGaugeRect;
    private Paint speedGaugePaint;
    private RectF currSettingsRect;
    private Paint currSettingsPaint;
    private Paint gaugeDisplayPaint;
    
    private Paint handRpmPaint;
    private Paint handSpeedPaint;
    private Path handRpmPath;
    private Path handSpeedPath;
    private Paint handRpmPathPaint;
    
    private Paint afrDisplayCenterPaint;
    private Paint afrDisplayCenterLabelPaint;
    
	/**
	 * Two concentric discs at the centre of the dials, radius 0.1 and 0.08, used by the wedge and
	 * the AFR drawing.
	 */
	private RectF midSemiCircleRectF, midSemiCircleRectF2;
	private Paint midCirclePaint, midCirclePaintY, midCirclePaintG, midCirclePaintR, midCirclePaintB;
	
    private Paint backgroundPaint;

    /**
     * The one- and two-argument constructors pass null attributes and style 0 down to the
     * three-argument form.
     */
    public CircularGaugePanel(Context context) {
		this(context, null);
	}
	
	public CircularGaugePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    /**
     * Every constructor ends here, so attributes are read before the paints and geometry that
     * depend on the scale setup are built.
     */
    public CircularGaugePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	
        readAttrs(context, attrs, defStyle);
        init(context, null);
    }
	
	/**
	 * Reads the scale setup from the CircularGaugePanel styleable attributes and derives the
	 * per-nick and per-notch conversions for both scales. Each scale uses its attribute values
	 * only when its custom-params flag is true. Otherwise fixed defaults apply: 0 to 200, 10
	 * nicks, 20 notches, labels up to 200, and a label on every second notch.
	 */
	private void readAttrs(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularGaugePanel, defStyle, 0);
        
        mCustomInnerLabelText=typedArray.getBoolean(R.styleable.CircularGaugePanel_customInnerLabelText, false);
        mCustemInnerGaugeParams=typedArray.getBoolean(R.styleable.CircularGaugePanel_customInnerGaugeParams, false);
		// With the custom-label flag set, the caption comes from innerLabelText, and
		// TypedArray.getString returns null if that attribute is absent.
		mInnerLabelText=mCustomInnerLabelText?typedArray.getString(R.styleable.CircularGaugePanel_innerLabelText):"Speed";
        
        if(mCustemInnerGaugeParams){
        	minInnerScaleVal=typedArray.getInt(R.styleable.CircularGaugePanel_minInnerScaleVal, 0);
        	maxInnerScaleVal=typedArray.getInt(R.styleable.CircularGaugePanel_maxInnerScaleVal, 200);
        	totalInnerScaleNicks=typedArray.getInt(R.styleable.CircularGaugePanel_totalInnerScaleNicks, 10);
        	totalInnerScaleNotches=typedArray.getInt(R.styleable.CircularGaugePanel_totalInnerScaleNotches, 20);
        	maxInnerScaleDisplayVal=typedArray.getInt(R.styleable.CircularGaugePanel_maxInnerScaleDisplayVal, 200);
        	innerScaleDisplayMult=typedArray.getInt(R.styleable.CircularGaugePanel_innerScaleDisplayMult, 5);
        } else {
        	minInnerScaleVal=0;
        	maxInnerScaleVal=200;
        	totalInnerScaleNicks=10;
        	totalInnerScaleNotches=20;
        	maxInnerScaleDisplayVal=200;
        	innerScaleDisplayMult=2;
        }
        
        // Derived values for the inner scale. With the defaults: centre (0+200)/2 = 100, 200/10 =
        // 20 units per nick, 300/10 = 30 degrees per nick, 300/20 = 15 degrees per notch, and a
        // label step of 200/20 = 10.
        centerSpeedValue=(minInnerScaleVal+maxInnerScaleVal)/2;
        valSpeedPerNick=(float)(maxInnerScaleVal-minInnerScaleVal)/totalInnerScaleNicks;
        degreesSpeedPerNick=(360.0f-speedAngleOffset*2)/totalInnerScaleNicks;
        degSpeedPerNotch=(360.0f-speedAngleOffset*2)/totalInnerScaleNotches;
        // Integer division: a range that does not divide evenly is truncated, for example 200/30
        // notches gives 6. A notch count of 0 throws ArithmeticException here.
        valSpeedPerNotch=(maxInnerScaleDisplayVal-minInnerScaleVal)/totalInnerScaleNotches;
        
    	mCustomOuterLabelText=typedArray.getBoolean(R.styleable.CircularGaugePanel_customOuterLabelText, false);
        mCustemOuterGaugeParams=typedArray.getBoolean(R.styleable.CircularGaugePanel_customOuterGaugeParams, false);
		mOuterLabelText=mCustomOuterLabelText?typedArray.getString(R.styleable.CircularGaugePanel_outerLabelText):"Rpm";
        if(mCustemOuterGaugeParams){
        	minOuterScaleVal=typedArray.getInt(R.styleable.CircularGaugePanel_minOuterScaleVal, 0);
        	maxOuterScaleVal=typedArray.getInt(R.styleable.CircularGaugePanel_maxOuterScaleVal, 200);
        	totalOuterScaleNicks=typedArray.getInt(R.styleable.CircularGaugePanel_totalOuterScaleNicks, 10);
        	totalOuterScaleNotches=typedArray.getInt(R.styleable.CircularGaugePanel_totalOuterScaleNotches, 20);
        	maxOuterScaleDisplayVal=typedArray.getInt(R.styleable.CircularGaugePanel_maxOuterScaleDisplayVal, 200);
        	outerScaleDisplayMult=typedArray.getInt(R.styleable.CircularGaugePanel_outerScaleDisplayMult, 5);
        } else {
        	minOuterScaleVal=0;
        	maxOuterScaleVal=200;
        	totalOuterScaleNicks=10;
        	totalOuterScaleNotches=20;
        	maxOuterScaleDisplayVal=200;
        	outerScaleDisplayMult=2;
        }
        
        // Same derivation as for the inner scale. With the defaults, a value of 100 maps through
        // degreeToAngle to 5 × 30 + 30 = 180 degrees, straight up.
        centerRpmValue=(minOuterScaleVal+maxOuterScaleVal)/2;
        valRpmPerNick=(float)(maxOuterScaleVal-minOuterScaleVal)/totalOuterScaleNicks;
        degreesRpmPerNick=(360.0f-rpmAngleOffset*2)/totalOuterScaleNicks;
        degRpmPerNotch=(360.0f-rpmAngleOffset*2)/totalOuterScaleNotches;
        valRpmPerNotch=(maxOuterScaleDisplayVal-minOuterScaleVal)/totalOuterScaleNotches;
        
		// Recycling returns the TypedArray to the framework, so it must not be read after this
		// point.
		typedArray.recycle();
	}
	
	/**
	 * Forces a square view whose side is the smaller of the two chosen dimensions, because the
	 * drawing is laid out in a unit square scaled by height. For example, 400×300 offered EXACTLY
	 * gives 300×300.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode=MeasureSpec.getMode(widthMeasureSpec);
		int widthSize=MeasureSpec.getSize(widthMeasureSpec);
		int heightMode=MeasureSpec.getMode(heightMeasureSpec);
		int heightSize=MeasureSpec.getSize(heightMeasureSpec);
		int chosenWidth=chooseDimension(widthMode, widthSize);
		int chosenHeight=chooseDimension(heightMode, heightSize);
		int chosenDimension=Math.min(chosenWidth, chosenHeight);
        setMeasuredDimension(chosenDimension, chosenDimension);
    }
	
	/**
	 * AT_MOST and EXACTLY both take the offered size, so under wrap_content the dial fills the
	 * whole limit; only UNSPECIFIED falls back to the preferred size.
	 */
	private int chooseDimension(int mode, int size) {
		if(mode==MeasureSpec.AT_MOST||mode==MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode==MeasureSpec.UNSPECIFIED)
			return getPreferredSize();
		}
	}
	
	/**
	 * Fallback side length in pixels, used when the parent sets no limit.
	 */
	private int getPreferredSize() {
		return 250;
	}

	/**
	 * The cached background depends on the view size, so it is rebuilt on each size change. Until
	 * the first size change the bitmap is null and drawBackground draws nothing.
	 */
	@Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		regenerateBackground();
	}
	
	/**
	 * The background bitmap already has the view's pixel size, so it is drawn before the canvas is
	 * scaled; the hands and AFR disc are then drawn in unit space. The outer hand is drawn at its
	 * non-animated position and the inner hand at its animated one.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
    	// Both axes use the height so unit space keeps a 1:1 aspect; on the square view that
    	// onMeasure produces, this equals the width.
    	float canvasScaleX=this.getHeight();
    	float canvasScaleY=this.getHeight();
	    canvas.save(Canvas.MATRIX_SAVE_FLAG);
	    canvas.scale(canvasScaleX, canvasScaleY);
	    drawRpmHandNonAnim(canvas);
	    drawSpeedHand(canvas);
	    drawAfrNonAnim(canvas);
	    canvas.restore();
		// Animation steps run after the frame is drawn. Each step that moves a hand calls
		// invalidate, which schedules the next onDraw, so the loop continues until the position is
		// within 0.01 of its target.
		if(handRpmNeedsToMove()) {
			moveRpmHand();
		}
		if(handSpeedNeedsToMove()) {
			moveSpeedHand();
		}
	}
	
	private void drawBackground(Canvas canvas) {
		if(background!=null) {
			canvas.drawBitmap(background, 0, 0, backgroundPaint);
		}
	}

	
	/**
	 * Renders the static parts into an ARGB_8888 bitmap of the current view size, scaled so that
	 * unit coordinates map to pixels by the view height. Later draws cover earlier ones: black
	 * fill, centre disc, outer scale, then the inner scale on top.
	 */
	private void regenerateBackground() {
		//free the old background before creating a new one.
		if(background!=null) {
			// Recycling frees the old pixel memory at once, so the old bitmap must not be drawn
			// afterwards; the field is reassigned on the next line.
			background.recycle();
		}
		
		background=Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
		Canvas backgroundCanvas=new Canvas(background);
	    float canvasScaleX=getHeight();
	    float canvasScaleY=getHeight();
	    backgroundCanvas.scale(canvasScaleX, canvasScaleY);
		
		//Fill the entire bitmap with a certain color.
		backgroundCanvas.drawColor(Color.BLACK);
		
		//Draw midpoint wedge at the bottom of main gauge.
		drawWedge(backgroundCanvas);
		
		//Draw RPM scale.
        drawRpmScale(backgroundCanvas);
		
		//Draw Speed scale.
        drawSpeedScale(backgroundCanvas);
	}
	
	/**
	 * Software rendering is used so that the BlurMaskFilter glow on the tick paints is drawn,
	 * since hardware-accelerated canvases on older Android versions ignore mask filters.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		initDrawingTools(context);
	}
	
	/**
	 * Builds every paint, rectangle and path once, in unit space where the view height is 1. All
	 * circles share the centre (0.5, 0.5). The main circle spans 0.0205 to 0.9795, and the scale
	 * circle dbInCircle1Rect is inset a further 0.025, spanning 0.0455 to 0.9545 (radius 0.4545).
	 * Later objects are derived from earlier ones, so the order of these steps matters.
	 */
	private	void initDrawingTools(Context context) {	
		//Set the basic locations of the graphical elements.
    	dbRimHeight=1.0f;
    	dbRimWidth=dbRimHeight*1.5f;
    	dbMainCenterX=dbRimWidth/2.0f;
    	dbMainCenterY=dbRimHeight/2.0f;
    	
    	dbMainCircleInwardOffset=0.02f;
    	// The base stroke is 0.001 of the view height. skt2 is half of it, so a stroke centred on
    	// a rectangle inset by skt2 stays inside the intended edge.
    	skt=0.001f;
    	skt2=skt/2.0f;
    	
        //Set the rimOuter Rect & Paint values.
        dbRimRect=new RectF(0.0f, 0.0f,dbRimWidth,dbRimHeight);
        dbRimPaint=new Paint();
        dbRimPaint.setAntiAlias(true);
        dbRimPaint.setStyle(Style.FILL);
        dbRimPaint.setColor(Color.GRAY);
        
        //Set the Main Circle Rect & Paint values.
        dbMainCircleRect=new RectF(dbMainCircleInwardOffset+skt2, 0.0f+dbMainCircleInwardOffset+skt2, 
        		dbRimHeight-dbMainCircleInwardOffset-skt2,
        		dbRimHeight-dbMainCircleInwardOffset-skt2);
        dbMainCirclePaint=new Paint();
        dbMainCirclePaint.setAntiAlias(true);
        dbMainCirclePaint.setStyle(Paint.Style.STROKE);
        dbMainCirclePaint.setColor(Color.argb(255, 240, 245, 240));
        dbMainCirclePaint.setStrokeWidth(skt);
        // The gradient runs from light grey at the top to a darker grey at the bottom, and is
        // clamped outside the 0..1 range.
        Shader dbMainCircleShader = new LinearGradient(0.4f,0,0.6f, 1, 
        		Color.rgb(240, 245, 240),
                Color.rgb(128, 129, 128), TileMode.CLAMP);
        dbMainCirclePaint.setShader(dbMainCircleShader);
        
        //Set the Main Circle background Rect & Paint values.
        dbMainCircleRectBckGrnd=new RectF(dbMainCircleRect.left+(dbMainCirclePaint.getStrokeWidth())/2, 
        		dbMainCircleRect.top+(dbMainCirclePaint.getStrokeWidth())/2, 
        		dbMainCircleRect.right-(dbMainCirclePaint.getStrokeWidth())/2,
        		dbMainCircleRect.bottom-(dbMainCirclePaint.getStrokeWidth())/2);
        dbMainCircleBckGrndPaint=new Paint();
        dbMainCircleBckGrndPaint.setAntiAlias(true);
        dbMainCircleBckGrndPaint.setColor(Color.BLACK);
        dbMainCircleBckGrndPaint.setStrokeWidth(skt*7);
        
        //Set the InCircle1 Rect & Paint values.
        dbInCircle1Rect=new RectF(dbMainCircleRect.left+dbInCircle1Offset, dbMainCircleRect.top+dbInCircle1Offset+dbInCircle1MidYOffset, 
        		dbMainCircleRect.right-dbInCircle1Offset, dbMainCircleRect.bottom-dbInCircle1Offset+dbInCircle1MidYOffset);
        dbInCircle1Paint=new Paint();
        dbInCircle1Paint.setAntiAlias(true);
        dbInCircle1Paint.setDither(true);
        dbInCircle1Paint.setColor(Color.argb(255, 102, 178, 255));
        dbInCircle1Paint.setStrokeWidth(skt);
        dbInCircle1Paint.setStyle(Paint.Style.STROKE);
        
        dbInCircle1PaintBlur = new Paint();       
        dbInCircle1PaintBlur.setAntiAlias(true);
        // The shader is transparent up to 90% of the radius and fully opaque by 99%, mirrored
        // beyond that. A filled wedge drawn with it therefore shows only a glowing band near the
        // rim of the scale circle.
        Shader dbInCircle1Shader = new RadialGradient(dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY(), dbInCircle1Rect.width()/2.0f, new int[] { 0x00FD9403, 0xFFFD9403 }, new float[] { 0.9f, 0.99f }, TileMode.MIRROR);
        dbInCircle1PaintBlur.setShader(dbInCircle1Shader);
        dbInCircle1PaintBlur.setStrokeJoin(Paint.Join.ROUND);
        dbInCircle1PaintBlur.setStrokeCap(Paint.Cap.ROUND);
        dbInCircle1PaintBlur.setStyle(Paint.Style.FILL_AND_STROKE);
        
        //Set the tickRpmPaint values.
        tickRpmPaint=new Paint();
        // Copies every setting of dbInCircle1Paint (antialias, dither, stroke style), then
        // thickens the stroke and adds the glow.
        tickRpmPaint.set(dbInCircle1Paint);
        tickRpmPaint.setColor(Color.argb(255, 102, 178, 255));
        
        tickRpmPaint.setStrokeWidth(skt*2);
        tickRpmPaint.setMaskFilter(new BlurMaskFilter(0.03f, BlurMaskFilter.Blur.OUTER));  //Gives the ticks a soft glow.
        
        //Set the textRpmPaint values.
        textRpmPaint=new Paint();
        // Text sizes are in unit space (0.05 of the view height), which
        // drawTextOnCanvasWithMagnifier scales up before drawing.
        Typeface rpmFont=Typeface.createFromAsset(context.getAssets(), "suigenerisrg.ttf");
        textRpmPaint.setAntiAlias(true);
        textRpmPaint.setTextSize(0.05f);
        textRpmPaint.setColor(Color.WHITE);
        textRpmPaint.setTypeface(rpmFont);

        //Set the rpmDisplayCenterRect.
        rpmDisplayCenter.x=dbInCircle1Rect.centerX();
        // Vertical offset of the outer readout from the circle centre: radius × cos(30°) − 0.01 =
        // 0.4545 × 0.866 − 0.01 ≈ 0.384. With the extra 0.05 added below, the box spans about
        // 0.896 to 0.971, inside the gap at the bottom of the outer scale.
        rpmDisplayCenter.y=(dbInCircle1Rect.height()/2.0f)*(float) Math.cos((float) (rpmAngleOffset*Math.PI/180.0f))-0.01f;
		rpmDisplayCenterRect=new RectF(rpmDisplayCenter.x-rpmDisplayWidth/2, 
				dbInCircle1Rect.centerY()+(rpmDisplayCenter.y-rpmDisplayHeight/2)+0.05f, 
				rpmDisplayCenter.x+rpmDisplayWidth/2,
				dbInCircle1Rect.centerY()+(rpmDisplayCenter.y+rpmDisplayHeight/2)+0.05f);
        gaugeDisplayPaint=new Paint();
        gaugeDisplayPaint.setAntiAlias(true);
        // A light fill at about 20% opacity (alpha 255/5 = 51), used for the readout boxes and the
        // settings disc.
        gaugeDisplayPaint.setColor(Color.argb(255/5, 240, 245, 240));
        gaugeDisplayPaint.setStyle(Style.FILL_AND_STROKE);
        

        //Set the speedGaugeRingRect.
        speedGaugeRingRect=new RectF(dbInCircle1Rect.centerX()-speedGaugeRingRadius, 
        		dbInCircle1Rect.centerY()-speedGaugeRingRadius, 
        		dbInCircle1Rect.centerX()+speedGaugeRingRadius, 
        		dbInCircle1Rect.centerY()+speedGaugeRingRadius);
        speedGaugeRingPaint=new Paint();
        speedGaugeRingPaint.setAntiAlias(true);
        speedGaugeRingPaint.setColor(Color.argb(136, 240, 245, 240));
        speedGaugeRingPaint.setStyle(Style.STROKE);
        // Half of the main stroke width: 0.0005.
        speedGaugeRingPaint.setStrokeWidth(dbMainCirclePaint.getStrokeWidth()/2);

        //Set the speedGaugeRect.
        speedGaugeRect=new RectF(dbInCircle1Rect.centerX()-speedGaugeRadius, 
        		dbInCircle1Rect.centerY()-speedGaugeRadius, 
        		dbInCircle1Rect.centerX()+speedGaugeRadius, 
        		dbInCircle1Rect.centerY()+speedGaugeRadius);
        speedGaugePaint=new Paint();
        speedGaugePaint.setAntiAlias(true);
        // Same glow band as on the outer scale, scaled to the inner radius of 0.27.
        Shader speedGaugeShader = new RadialGradient(speedGaugeRect.centerX(), speedGaugeRect.centerY(), speedGaugeRect.width()/2.0f, new int[] { 0x00FD9403, 0xFFFD9403 }, new float[] { 0.9f, 0.99f }, TileMode.MIRROR);
        speedGaugePaint.setShader(speedGaugeShader);
        speedGaugePaint.setStrokeJoin(Paint.Join.ROUND);
        speedGaugePaint.setStrokeCap(Paint.Cap.ROUND);
        speedGaugePaint.setStyle(Style.FILL_AND_STROKE);
        
        //Set the textSpeedPaint values.
        textSpeedPaint=new Paint();
        // Starts as a copy of the outer text paint (font, colour, antialias), with smaller text.
        textSpeedPaint.set(textRpmPaint);
        textSpeedPaint.setTextSize(0.03f);

        //Set the tickSpeedPaint values.
        tickSpeedPaint=new Paint();
        tickSpeedPaint.set(tickRpmPaint);
        
        //Set the speedDisplayCenterRect.
        speedDisplayCenter.x=speedGaugeRingRect.centerX();
        // Offset of the inner readout: 0.3 × cos(30°) + 0.01 ≈ 0.270, so the box spans about 0.732
        // to 0.807 vertically.
        speedDisplayCenter.y=(speedGaugeRingRect.height()/2.0f)*(float) Math.cos((float) (speedAngleOffset*Math.PI/180.0f))+0.01f;
		speedDisplayCenterRect=new RectF(speedDisplayCenter.x-speedDisplayWidth/2, 
				speedGaugeRingRect.centerY()+(speedDisplayCenter.y-speedDisplayHeight/2), 
				speedDisplayCenter.x+speedDisplayWidth/2,
				speedGaugeRingRect.centerY()+(speedDisplayCenter.y+speedDisplayHeight/2));
        
		//Set the currSettings Circle Rect & Paint values.
		currSettingsRect=new RectF(dbInCircle1Rect.centerX()-currSettingsRadius, 
				dbInCircle1Rect.centerY()-currSettingsRadius, 
				dbInCircle1Rect.centerX()+currSettingsRadius, 
				dbInCircle1Rect.centerY()+currSettingsRadius);
		currSettingsPaint=new Paint();
		currSettingsPaint.set(gaugeDisplayPaint);
		
		// Shape of the outer hand, pointing straight down from the centre: a tip 0.05 above the
		// bottom of the main circle and a body 0.04 wide reaching 0.16 further toward the centre.
		// Rotating the canvas by the angle from degreeToAngle turns the hand clockwise to its
		// value.
		handRpmPath=new Path();		
		handRpmPath.moveTo(dbMainCircleRect.centerX(), dbMainCircleRect.bottom-0.05f);
		handRpmPath.lineTo(dbMainCircleRect.centerX()-0.02f, dbMainCircleRect.bottom-0.05f-0.02f);
		handRpmPath.lineTo(dbMainCircleRect.centerX()-0.02f, dbMainCircleRect.bottom-0.05f-0.16f);
		handRpmPath.lineTo(dbMainCircleRect.centerX()+0.02f, dbMainCircleRect.bottom-0.05f-0.16f);
		handRpmPath.lineTo(dbMainCircleRect.centerX()+0.02f, dbMainCircleRect.bottom-0.05f-0.02f);
		handRpmPath.lineTo(dbMainCircleRect.centerX(), dbMainCircleRect.bottom-0.05f);
		handRpmPaint=new Paint();
		handRpmPaint.setAntiAlias(true);
        // Alpha 255 − 255/5 = 204, the same as handRpmPathPaint and handSpeedPaint.
        handRpmPaint.setColor(Color.argb(255-255/5, 255, 255, 51));
        handRpmPaint.setStyle(Style.FILL_AND_STROKE);
        handRpmPaint.setStrokeWidth(0.05f);
        
        handRpmPathPaint = new Paint();
        handRpmPathPaint.setDither(true);
        handRpmPathPaint.setAntiAlias(true);
        handRpmPathPaint.setColor(Color.argb(255-255/5, 255, 255, 51));
        handRpmPathPaint.setStyle(Paint.Style.FILL);
        
        // The readout paints copy the outer text paint and centre the text on its x coordinate.
        rpmDisplayCenterPaint=new Paint();
        rpmDisplayCenterPaint.set(textRpmPaint);
        rpmDisplayCenterPaint.setTextAlign(Paint.Align.CENTER);
        rpmDisplayCenterPaint.setColor(Color.YELLOW);
        
        
        speedDisplayCenterPaint=new Paint();
        speedDisplayCenterPaint.set(textSpeedPaint);
        speedDisplayCenterPaint.setTextAlign(Paint.Align.CENTER);
        speedDisplayCenterPaint.setColor(Color.YELLOW);
        
        afrDisplayCenterPaint=new Paint();
        afrDisplayCenterPaint.set(textRpmPaint);
        afrDisplayCenterPaint.setTextAlign(Paint.Align.CENTER);
        afrDisplayCenterPaint.setColor(Color.DKGRAY);
        
        // Smaller caption paint for the "AFR" label drawn under the value.
        afrDisplayCenterLabelPaint=new Paint();
        afrDisplayCenterLabelPaint.set(textRpmPaint);
        afrDisplayCenterLabelPaint.setTextSize(0.03f);
        afrDisplayCenterLabelPaint.setTextAlign(Paint.Align.CENTER);
        afrDisplayCenterLabelPaint.setColor(Color.DKGRAY);
        
		// Inner hand: a narrow tip 0.01 inside the inner scale's bottom edge, widening to 0.04 at
		// the centre, plus a hub circle of radius 0.025 at the centre.
		handSpeedPath=new Path();		
		handSpeedPath.moveTo(speedGaugeRect.centerX(), speedGaugeRect.bottom-0.01f);
		handSpeedPath.lineTo(speedGaugeRect.centerX()-0.01f, speedGaugeRect.bottom-0.01f-0.01f);
		handSpeedPath.lineTo(speedGaugeRect.centerX()-0.02f, speedGaugeRect.centerY());
		handSpeedPath.lineTo(speedGaugeRect.centerX()+0.02f, speedGaugeRect.centerY());
		handSpeedPath.lineTo(speedGaugeRect.centerX()+0.01f, speedGaugeRect.bottom-0.01f-0.01f);
		handSpeedPath.lineTo(speedGaugeRect.centerX(), speedGaugeRect.bottom-0.01f);
		handSpeedPath.addCircle(speedGaugeRect.centerX(), speedGaugeRect.centerY(), 0.025f, Path.Direction.CW);
        handSpeedPaint = new Paint();
        handSpeedPaint.setDither(true);
        handSpeedPaint.setAntiAlias(true);
        handSpeedPaint.setColor(Color.argb(204, 255, 255, 51));
        handSpeedPaint.setStyle(Paint.Style.FILL);
        	
		midSemiCircleRectF=new RectF(speedGaugeRect.centerX()-0.1f, speedGaugeRect.centerY()-0.1f,
				speedGaugeRect.centerX()+0.1f, speedGaugeRect.centerY()+0.1f);
		midSemiCircleRectF2=new RectF(speedGaugeRect.centerX()-0.08f, speedGaugeRect.centerY()-0.08f,
				speedGaugeRect.centerX()+0.08f, speedGaugeRect.centerY()+0.08f);
        midCirclePaint = new Paint();
        midCirclePaint.setDither(true);
        midCirclePaint.setAntiAlias(true);
        midCirclePaint.setColor(Color.LTGRAY);
        midCirclePaint.setStyle(Style.FILL);
        midCirclePaintY = new Paint();
        midCirclePaintY.setDither(true);
        midCirclePaintY.setAntiAlias(true);
        midCirclePaintY.setColor(Color.argb(170, 255, 255, 51));
        midCirclePaintY.setStyle(Style.FILL);
        
        midCirclePaintG = new Paint();
        midCirclePaintG.setDither(true);
        midCirclePaintG.setAntiAlias(true);
        midCirclePaintG.setColor(Color.argb(170, 0, 255, 0));
        midCirclePaintG.setStyle(Style.FILL);
        
        midCirclePaintR = new Paint();
        midCirclePaintR.setDither(true);
        midCirclePaintR.setAntiAlias(true);
        midCirclePaintR.setColor(Color.argb(170, 255, 0, 0));
        midCirclePaintR.setStyle(Style.FILL);
        
        midCirclePaintB = new Paint();
        midCirclePaintB.setDither(true);
        midCirclePaintB.setAntiAlias(true);
        midCirclePaintB.setColor(Color.argb(170, 0, 0, 255));
        midCirclePaintB.setStyle(Style.FILL);
        
        backgroundPaint=new Paint();
        // Filtering smooths the cached bitmap if it is drawn scaled.
        backgroundPaint.setFilterBitmap(true);
        
        // Spans from the top of the outer readout box (about 0.896) to the bottom of the inner box
        // (about 0.807). RectF does not reorder these values, so centerY is their average, about
        // 0.852, which places the outer caption between the two boxes.
        rpmDisplayCenterLabelRect= new RectF(rpmDisplayCenterRect.left, rpmDisplayCenterRect.top,
        		speedDisplayCenterRect.right, speedDisplayCenterRect.bottom);
        
        // The bottom is set one box height above the top, so centerY is about 0.695 and the inner
        // caption sits just above the inner readout box.
        speedDisplayCenterLabelRect= new RectF(speedDisplayCenterRect.left, speedDisplayCenterRect.top,
        		speedDisplayCenterRect.right, speedDisplayCenterRect.top-speedDisplayCenterRect.height());

       
	}

	/**
	 * Fills the centre disc of radius 0.1 in light grey; a 360-degree sweep with useCenter draws a
	 * full circle.
	 */
	private void drawWedge(Canvas canvas) {
			canvas.drawArc(midSemiCircleRectF, 0, 360, true, midCirclePaint);
	}
	
	/**
	 * Draws the outer scale into the background: the glow band over a 300-degree arc starting at
	 * 120 degrees, then the readout box, the caption and the ticks. Android measures arc angles
	 * clockwise from 3 o'clock, so 90 is straight down. Each tick is drawn at the bottom of the
	 * circle while the canvas is rotated about the centre, first by 30 degrees and then by one
	 * notch per step.
	 */
	private void drawRpmScale(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.drawArc(dbInCircle1Rect, 90+rpmAngleOffset, 360.0f-2*rpmAngleOffset, true, dbInCircle1PaintBlur);
		canvas.drawRect(rpmDisplayCenterRect, gaugeDisplayPaint);
		drawTextOnCanvasWithMagnifier(canvas, mOuterLabelText, rpmDisplayCenterLabelRect.centerX(), rpmDisplayCenterLabelRect.centerY()+0.02f, rpmDisplayCenterPaint);
		canvas.rotate(rpmAngleOffset, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
		rValue=minOuterScaleVal;
		// The loop runs totalOuterScaleNotches + 1 times so that both ends get a mark. With the
		// defaults there are 21 marks 15 degrees apart; marks 0, 2, ..., 20 are labelled 0, 20,
		// ..., 200 and the others are dots.
		for(int i=0;i<=totalOuterScaleNotches;i++) {
			if(i%outerScaleDisplayMult==0) {
				currentRpmAngle=(float)(degRpmPerNotch*i*Math.PI/180.0f);
				// Each tick is drawn twice: first with the blurred glow paint, then as a thin
				// sharp line over it.
				canvas.drawLine(dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom, dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom-0.04f, tickRpmPaint);
	            canvas.drawLine(dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom, dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom-0.04f, dbInCircle1Paint);
	            String valueString=Integer.toString(rValue);
	            textRpmPaint.setTextAlign(Align.CENTER);
		        // Rotating 180 degrees about a point 0.05 above the rim moves the label anchor to
		        // 0.1 above the rim, inside the 0.04 tick, and turns the text so its top faces
		        // outward. The reverse rotation right after keeps the notch rotations intact.
		        canvas.rotate(-180.0f, dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom-0.05f);
		        drawTextOnCanvasWithMagnifier(canvas, valueString, dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom, textRpmPaint);
				canvas.rotate(180.0f, dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom-0.05f);
			} else {
	            canvas.drawCircle(dbInCircle1Rect.centerX(), dbInCircle1Rect.bottom, smallTick, tickRpmPaint);
			}
			// The value advances by the integer label step on dot notches too, so each label reads
			// min + i × valRpmPerNotch.
			rValue+=valRpmPerNotch;
			canvas.rotate(degRpmPerNotch, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
		}		
		rValue=0;
	    canvas.restore();
	}
	
	/**
	 * Same procedure as drawRpmScale, applied to the inner scale, plus an unfilled ring at radius
	 * 0.3 outside the glow band. Labels pivot 0.035 above the edge instead of 0.05.
	 */
	private void drawSpeedScale(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.drawArc(speedGaugeRingRect, 90+rpmAngleOffset, 360.0f-2*rpmAngleOffset, false, speedGaugeRingPaint);
		canvas.drawArc(speedGaugeRect, 90+rpmAngleOffset, 360.0f-2*rpmAngleOffset, true, speedGaugePaint);
		canvas.drawRect(speedDisplayCenterRect, gaugeDisplayPaint);
		drawTextOnCanvasWithMagnifier(canvas, mInnerLabelText, speedDisplayCenterLabelRect.centerX(), speedDisplayCenterLabelRect.centerY()+0.02f, speedDisplayCenterPaint);
		canvas.rotate(speedAngleOffset, speedGaugeRect.centerX(), speedGaugeRect.centerY());
		sValue=minInnerScaleVal;
		for(int i=0;i<=totalInnerScaleNotches;i++) {
			if(i%innerScaleDisplayMult==0) {
				currentSpeedAngle=(float)(degSpeedPerNotch*i*Math.PI/180.0f);
				canvas.drawLine(speedGaugeRect.centerX(), speedGaugeRect.bottom, speedGaugeRect.centerX(), speedGaugeRect.bottom-0.04f, tickSpeedPaint);
	            canvas.drawLine(speedGaugeRect.centerX(), speedGaugeRect.bottom, speedGaugeRect.centerX(), speedGaugeRect.bottom-0.04f, dbInCircle1Paint);
	            String valueString=Integer.toString(sValue);
	            textSpeedPaint.setTextAlign(Align.CENTER);
		        canvas.rotate(-180.0f, speedGaugeRect.centerX(), speedGaugeRect.bottom-0.035f);
		        drawTextOnCanvasWithMagnifier(canvas, valueString, speedGaugeRect.centerX(), speedGaugeRect.bottom, textSpeedPaint);
		        canvas.rotate(180.0f, speedGaugeRect.centerX(), speedGaugeRect.bottom-0.035f);
			} else {
			    canvas.drawCircle(speedGaugeRect.centerX(), speedGaugeRect.bottom, smallTick, tickSpeedPaint);
			}
			sValue+=valSpeedPerNotch;
			canvas.rotate(degSpeedPerNotch, speedGaugeRect.centerX(), speedGaugeRect.centerY());
		}		
		sValue=0;
	    canvas.restore();
	}
	
	private void drawCurrSettings(Canvas canvas) {
		canvas.drawArc(currSettingsRect, 0, 360, true, currSettingsPaint);
	}
	/**
	 * Draws text whose size is given in unit space. On API 16 and later, the canvas is shrunk by
	 * 1000 while the text size and coordinates are multiplied by 1000, so the text is rendered at
	 * size 50 instead of 0.05 and then scaled back. On API 15 and earlier the text is drawn
	 * directly. The paint's text size is restored afterwards.
	 */
	public static void drawTextOnCanvasWithMagnifier(Canvas canvas, String text,
            float centerX, float centerY, Paint paint) {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	    	canvas.drawText(text, centerX, centerY, paint);
        } else {
	    	float originalTextSize = paint.getTextSize();
	    	canvas.save();
	    	canvas.scale(0.001f,  0.001f);
	    	paint.setTextSize(originalTextSize*1000);
	    	canvas.drawText(text, centerX*1000, centerY*1000, paint);
	    	canvas.restore();
	    	paint.setTextSize(originalTextSize);
        }
    }
	
	/**
	 * Draws the outer hand at the animated handRpmPosition, with the readout showing the target to
	 * one decimal. Nothing is drawn until a target has been set.
	 */
	private void drawRpmHand(Canvas canvas) {
		if(handRpmInitialized) {
			float handRpmAngle=degreeToAngle(handRpmPosition, rpmAngleOffset, valRpmPerNick, degreesRpmPerNick, minOuterScaleVal);
	        canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(handRpmAngle, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
            canvas.drawPath(handRpmPath, handRpmPathPaint);
	        canvas.restore();
	        drawTextOnCanvasWithMagnifier(canvas, String.format("%.1f", handRpmTarget), rpmDisplayCenterRect.centerX(), rpmDisplayCenterRect.centerY()+0.02f, rpmDisplayCenterPaint);
		}
	}
	
	/**
	 * Non-animated variant: the hand sits at handRpmNonAnimPosition, which setHandRpmTarget sets
	 * directly, so the hand jumps to each new value. onDraw uses this variant for the outer hand.
	 */
	private void drawRpmHandNonAnim(Canvas canvas) {
		if(handRpmNonAnimInitialized) {
			float handRpmAngle=degreeToAngle(handRpmNonAnimPosition, rpmAngleOffset, valRpmPerNick, degreesRpmPerNick, minOuterScaleVal);
	        canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(handRpmAngle, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
            canvas.drawPath(handRpmPath, handRpmPathPaint);
	        canvas.restore();
	        drawTextOnCanvasWithMagnifier(canvas, String.format("%.1f", handRpmTarget), rpmDisplayCenterRect.centerX(), rpmDisplayCenterRect.centerY()+0.02f, rpmDisplayCenterPaint);
		}
	}
	
	/**
	 * Draws the inner hand at the animated handSpeedPosition. It rotates about the centre of
	 * dbInCircle1Rect, which is the same point (0.5, 0.5) as the inner scale's centre. The readout
	 * uses the larger outer readout paint and rounds to a whole number.
	 */
	private void drawSpeedHand(Canvas canvas) {
		if(handSpeedInitialized) {
			float handSpeedAngle=degreeToAngle(handSpeedPosition, rpmAngleOffset, valSpeedPerNick, degreesSpeedPerNick, minInnerScaleVal);
	        canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(handSpeedAngle, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
            canvas.drawPath(handSpeedPath, handSpeedPaint);
	        canvas.restore();
	        drawTextOnCanvasWithMagnifier(canvas, String.format("%.0f", handSpeedTarget), speedDisplayCenterRect.centerX(), speedDisplayCenterRect.centerY()+0.02f, rpmDisplayCenterPaint);
		}
	}
	
	/**
	 * Non-animated inner hand, drawn at handSpeedNonAnimPosition; its readout shows the target
	 * value.
	 */
	private void drawSpeedHandNonAnim(Canvas canvas) {
		if(handSpeedNonAnimInitialized) {
			float handSpeedAngle=degreeToAngle(handSpeedNonAnimPosition, rpmAngleOffset, valSpeedPerNick, degreesSpeedPerNick, minInnerScaleVal);
	        canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(handSpeedAngle, dbInCircle1Rect.centerX(), dbInCircle1Rect.centerY());
            canvas.drawPath(handSpeedPath, handSpeedPaint);
	        canvas.restore();
	        drawTextOnCanvasWithMagnifier(canvas, String.format("%.0f", handSpeedTarget), speedDisplayCenterRect.centerX(), speedDisplayCenterRect.centerY()+0.02f, rpmDisplayCenterPaint);
		}
	}
	
	/**
	 * The outer centre disc is blue when the stay-tuned byte is nonzero and light grey otherwise.
	 * The inner disc shows the AFR band: red above 14.8, green above 13.0 up to 14.8, and yellow
	 * at 13.0 or less. For example, 14.0 is green, 13.0 is yellow and 14.9 is red.
	 */
	private void drawAfrNonAnim(Canvas canvas) {
		if(stayTunedOn!=(byte)0x00) {
			canvas.drawArc(midSemiCircleRectF, 0, 360, true, midCirclePaintB);
		} else {
			canvas.drawArc(midSemiCircleRectF, 0, 360, true, midCirclePaint);
		}
		if(handAfrTarget>14.8f){
			canvas.drawArc(midSemiCircleRectF2, 0, 360, true, midCirclePaintR);
		}else if(handAfrTarget>13.0f) {
			canvas.drawArc(midSemiCircleRectF2, 0, 360, true, midCirclePaintG);
		}else {
			canvas.drawArc(midSemiCircleRectF2, 0, 360, true, midCirclePaintY);
		}
        // The caption sits 0.05 below the value's baseline at the centre. String.format uses the
        // default locale, so the decimal separator may be a comma.
        drawTextOnCanvasWithMagnifier(canvas, "AFR", dbMainCircleRect.centerX(), dbMainCircleRect.centerY()+0.05f, afrDisplayCenterLabelPaint);
		drawTextOnCanvasWithMagnifier(canvas, String.format("%.1f", handAfrTarget), dbMainCircleRect.centerX(), dbMainCircleRect.centerY(), afrDisplayCenterPaint);
	}
	
	private void drawIndicator(Canvas canvas) {
		return;
	}
	
	/**
	 * Maps a scale value to a clockwise rotation in degrees from straight down: the number of
	 * nicks above the minimum times the degrees per nick, plus the offset. With the default outer
	 * scale, 0 gives 30, 100 gives 5 × 30 + 30 = 180 (straight up) and 200 gives 330.
	 */
	private float degreeToAngle(float value, float offset, float valPerNick, float degPerNick, int minScaleVal) {
		return ((value-minScaleVal)/valPerNick)*(degPerNick)+(offset);
	}
	
	/**
	 * Scales a value linearly onto the length maxX − minX, so 0 gives 0 and maxVal gives the full
	 * length. For example, a value of 50 out of 200 over 0..0.4 gives 0.1. A maxVal of 0 produces
	 * infinity or NaN.
	 */
	private float valueToLineLength(float value, float maxVal, float minX, float maxX) {
		return ((maxX-minX)/maxVal)*value;
	}
	
	private void drawDigitalDisplays(Canvas canvas) {
	}
	
	//Making the needle move parameters section.
	private float handRpmPosition=(float)centerRpmValue;
	private float handRpmTarget=(float)centerRpmValue;
	private float handRpmVelocity=0.0f;
	private float handRpmAcceleration=0.0f;
	/**
	 * −1 marks "no previous step", which makes the next moveRpmHand call start its timing afresh.
	 */
	private long lastHandRpmMoveTime=-1L;
	private boolean handRpmNonAnimInitialized=false;
	private float handRpmNonAnimPosition=centerRpmValue;
	private boolean handRpmInitialized=false;
	/**
	 * AFR value shown in the centre disc; it starts at 0, which falls in the yellow band.
	 */
	private float handAfrTarget=0;
	/**
	 * Holds the high nibble of the value passed to setStayTunedState; any nonzero value turns the
	 * outer centre disc blue.
	 */
	private byte stayTunedOn=(byte)0x0;
	
	/**
	 * True while the animated position is more than 0.01 away from the target.
	 */
	private boolean handRpmNeedsToMove() {
		if(Math.abs(handRpmPosition-handRpmTarget)>0.01f) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Advances the animated hand one step with a spring-like update, measuring elapsed time in
	 * seconds. Acceleration is 5 × (target − position) until the speed reaches 90 units per
	 * second; from then on the hand coasts at that velocity. For example, moving from 0 toward 100
	 * with 16 ms frames, the first timed step leaves the position at 0 and sets the velocity to
	 * 500 × 0.016 = 8; the next step moves the position to 0.128.
	 */
	private void moveRpmHand() {
		if(handRpmNeedsToMove()) {
			if(lastHandRpmMoveTime!=-1L) {
				long currentTime=System.currentTimeMillis();
				float delta=(currentTime-lastHandRpmMoveTime)/1000.0f;
				// Direction is taken from the velocity before this step. It is 0 on the first
				// step, which makes the settle test below false.
				float direction=Math.signum(handRpmVelocity);
				if(Math.abs(handRpmVelocity)<90.0f) {
				    handRpmAcceleration=5*(handRpmTarget-handRpmPosition);
				} else {
					handRpmAcceleration=0;
				}
				handRpmPosition+=handRpmVelocity*delta;
				handRpmVelocity+=handRpmAcceleration*delta;
				// The settle test depends on the direction of travel. Moving up, it snaps once the
				// gap is under 0.01 or the hand has overshot. Moving down, it snaps once the
				// position has passed more than 0.01 below the target. Snapping clears velocity
				// and timing, so the next target starts from rest.
				if((handRpmTarget-handRpmPosition)*direction<0.01f*direction) {
					handRpmPosition=handRpmTarget;
					handRpmVelocity=0.0f;
					handRpmAcceleration=0.0f;
					lastHandRpmMoveTime=-1L;
				} else {
					lastHandRpmMoveTime=System.currentTimeMillis();
				}
				invalidate();
			} else {
				// First step after rest: record the time and run again at once. This applies a
				// zero-length step and queues the next frame through invalidate.
				lastHandRpmMoveTime=System.currentTimeMillis();
				moveRpmHand();
			}
		}
	}
	
	/**
	 * Clamps the reading to the outer scale range (with the defaults, −5 becomes 0 and 250 becomes
	 * 200). It then sets both the animation target and the non-animated position, marks both
	 * outer-hand variants as drawable, and requests a redraw.
	 */
	public void setHandRpmTarget(float readRpm) {
		if(readRpm<minOuterScaleVal) {
			readRpm=minOuterScaleVal;
		} else if (readRpm>maxOuterScaleVal) {
			readRpm=maxOuterScaleVal;
		}
			handRpmTarget=readRpm;
			handRpmInitialized=true;
			handRpmNonAnimPosition=readRpm;
			handRpmNonAnimInitialized=true;
			invalidate();
	}
	
	/**
	 * Stores the value without calling invalidate, so it appears on the next redraw.
	 */
	public void setAfrTarget(float readAfr) {
			handAfrTarget=readAfr;
	}
	
	/**
	 * Keeps bits 4 to 7 of the value: 0x15 gives 0x10 (blue disc) and 0x0F gives 0. A null
	 * argument throws NullPointerException when it is unboxed.
	 */
	public void setStayTunedState(Integer stayTunedValue) {
		stayTunedOn=(byte)(stayTunedValue & 0xF0);
	}
	
	//Making the speedometer needle move parameters section.
	private float handSpeedPosition=(float)centerSpeedValue;
	private float handSpeedTarget=(float)centerSpeedValue;
	private float handSpeedVelocity=0.0f;
	private float handSpeedAcceleration=0.0f;
	private long lastHandSpeedMoveTime=-1L;
	private boolean handSpeedNonAnimInitialized=false;
	private float handSpeedNonAnimPosition=centerRpmValue;
	private boolean handSpeedInitialized=false;
	
	/**
	 * True while the inner hand's animated position is more than 0.01 from its target.
	 */
	private boolean handSpeedNeedsToMove() {
		if(Math.abs(handSpeedPosition-handSpeedTarget)>0.01f) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same spring step as moveRpmHand, applied to the inner hand's fields; the update rule, speed
	 * cap and settle test are identical.
	 */
	private void moveSpeedHand() {
		if(handSpeedNeedsToMove()) {
			if(lastHandSpeedMoveTime!=-1L) {
				long currentTime=System.currentTimeMillis();
				float delta=(currentTime-lastHandSpeedMoveTime)/1000.0f;
				float direction=Math.signum(handSpeedVelocity);
				if(Math.abs(handSpeedVelocity)<90.0f) {
				    handSpeedAcceleration=5*(handSpeedTarget-handSpeedPosition);
				} else {
					handSpeedAcceleration=0;
				}
				handSpeedPosition+=handSpeedVelocity*delta;
				handSpeedVelocity+=handSpeedAcceleration*delta;
				if((handSpeedTarget-handSpeedPosition)*direction<0.01f*direction) {
					handSpeedPosition=handSpeedTarget;
					handSpeedVelocity=0.0f;
					handSpeedAcceleration=0.0f;
					lastHandSpeedMoveTime=-1L;
				} else {
					lastHandSpeedMoveTime=System.currentTimeMillis();
				}
				invalidate();
			} else {
				lastHandSpeedMoveTime=System.currentTimeMillis();
				moveSpeedHand();
			}
		}
	}
	
	/**
	 * Clamps the reading to the inner scale range, updates the target, the non-animated position
	 * and both flags, then requests a redraw. onDraw then animates handSpeedPosition toward the
	 * new target.
	 */
	public void setHandSpeedTarget(float readSpeed) {
		if(readSpeed<minInnerScaleVal) {
			readSpeed=minInnerScaleVal;
		} else if (readSpeed>maxInnerScaleVal) {
			readSpeed=maxInnerScaleVal;
		}
			handSpeedTarget=readSpeed;
			handSpeedInitialized=true;
			handSpeedNonAnimPosition=readSpeed;
			handSpeedNonAnimInitialized=true;
			invalidate();
	}
	

}
