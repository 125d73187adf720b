/*
 * Runs a same-colour tile-clearing puzzle on a 10×10 grid. It generates coloured tiles, paints the
 * board, cursor, status panel and overlay messages into an off-screen image, and turns key presses
 * into cursor moves and group removals. handleKey is the only place where play changes the grid:
 * FIRE flood-fills the group under the cursor and removes it when it has two or more tiles. Tiles
 * then fall and empty columns close toward the centre, after which the code decides whether the
 * level is cleared, a try is lost or the game is over. The state field selects what paint draws,
 * and the static helpers at the end let other classes read or set state, score, timer and canvas.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

	private static final int EMPTY = 0;


	/**
	 * Indexed by the colour number stored in grid; index 0 is EMPTY, and its black entry is what
	 * drawGrid tests to skip empty cells. The three tables must keep the same length and order.
	 */
	private static final int[] fillColors = { 0x00000000, 0x00ff0000, 0x0000ff00, 0x000000ff,
											  0x00ff00ff, 0x00ffff00, 0x0000ffff };
  	private static final int[] highlightColors = { 0x00000000, 0x00ff8181, 0x0081ff81,
												   0x008187ff, 0x00fe81ff, 0x00feff81,
												   0x0081fffe };
    private static final int[] shadowColors = { 0x00000000, 0x00c00000, 0x0000c000,
												0x000000c0, 0x00c000c0, 0x00c0c000,
												0x0000c0c0 };

	/**
	 * Static, so every GameBoard shares the cell size last computed by a constructor.
	 */
	private static int cellSize;
	private int boardWidth, boardHeight;
	private int panelHeight, panelWidth, panelOffset, panelY;
	private int cursorX = 0, cursorY = 0;
	private int level = 1;
	private int score = 0;
	private int tries = 10;

	static final int STATE_GAME = 0;
	static final int STATE_GAME_OVER = 1;
	static final int STATE_LEVEL_COMPLETE = 2;
	static final int STATE_TRY_AGAIN = 3;
	static final int STATE_START_SCREEN = 4;
	static final int STATE_GAME_OVER_HIGH_SCORE = 5;
	static final int STATE_HIGH_SCORE = 6;
	static final int STATE_HIGH_SCORE_DONE = 7;

	private int state;
	private Timer timer;
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Indexed as grid[column][row], with row 0 at the top.
	 */
	private int [][] grid;
	/**
	 * Scratch for floodFill: holds the colour number at each cell already counted in the current
	 * group, EMPTY elsewhere.
	 */
	private int [][] marked;


	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font panelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Static and overwritten by each constructor, so getCanvas and every repaint use the most
	 * recently built board's canvas.
	 */
	private static GameCanvas canvas;

	private ScoreCanvas scoreCanvas;

	/**
	 * Static counter written by floodFill and read by handleKey right after it.
	 */
	private static int chainCount = 0;
	private String gameOverText = "Game Over";
	private String newHighScoreText = "New high score";
	private String levelPrefix = "Level ";
	private String restartPrefix = "Restart ";
	private String scoreLabel = "Score";
	private String triesLabel = "Tries";
	private String levelLabel = "Level";

	private Image startImage = null;

	private int width;
	private int height;

	/**
	 * Creates a new board with the specified dimension
	 */
	public GameBoard(GameCanvas c, ScoreCanvas s, int width, int height) {
		// Only the parameter height is decremented below, after it is copied, so the field keeps
		// the full height while cellSize uses one pixel less. For a 240×320 screen: height becomes
		// 319, cellSize = 240 / 10 = 24, boardHeight = 240, panelY = 240.
		this.width = width;
		this.height = height;
		state = STATE_START_SCREEN;
		timer = new Timer();
		grid = new int[10][10];
		marked = new int[10][10];
		canvas = c;
		scoreCanvas = s;
		height--;

		try {
			startImage = Image.createImage("/start.png");
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		if(width > height)
			cellSize = height / 10;
		else
			cellSize = width / 10;

		boardWidth = width;
		boardHeight = 10 * cellSize;

		panelWidth = width - 10 * cellSize - 1;
		panelHeight = boardHeight - 1;
        panelOffset = 0;

		panelY = boardHeight;

		fillGrid();
	}


	/**
	 * Each cell copies its left neighbour with about a one-in-three chance, otherwise (when it has
	 * an upper neighbour) copies that one with about a one-in-three chance, otherwise gets a
	 * random colour. nextInt can be negative, so % 3 ranges over -2..2 and abs keeps the colour
	 * index non-negative. The colour count is level + 1, capped at 6: level 1 gives colours 1..2,
	 * and level 6 and above give 1..6. The copying builds same-colour groups so that moves exist.
	 */
	private void fillGrid() {
		Random rnd = new Random();
		for(int x = 0; x < grid.length; x++) {
			for(int y = 0; y < grid[0].length; y++) {
				if(x > 0) {
					if((rnd.nextInt() % 3) == 0)
						grid[x][y] = grid[x - 1][y];
					else {

						if(y > 0) {
							if((rnd.nextInt() % 3) == 0) {
								grid[x][y] = grid[x][y - 1];
							} else {
								int num = Math.abs(rnd.nextInt() % ((level + 1) >= fillColors.length ? fillColors.length - 1 : level + 1));
								grid[x][y] = num + 1;
							}
						} else {
							int num = Math.abs(rnd.nextInt() % ((level + 1) >= fillColors.length ? fillColors.length - 1 : level + 1));
							grid[x][y] = num + 1;
						}
					}
				} else {
					int num = Math.abs(rnd.nextInt() % ((level + 1) >= fillColors.length ? fillColors.length - 1 : level + 1));
					grid[x][y] = num + 1;
				}
			}
		}
	}

	//
	// Paint the scene
	//
	public final void paint(Graphics g) {
		// Everything is drawn into buffer first and copied to g in one drawImage at the end. The
		// buffer is created on the first paint and sized from the full stored width and height.
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, width, height);

		if(null == buffer) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}

		switch(state) {
			case STATE_START_SCREEN:
				bufferGraphics.setColor(0x00ffffff);
				bufferGraphics.fillRect(0, 0, boardWidth, boardHeight);
				// These locals shadow the width and height fields inside this case only. They hold
				// the start image's size, which centres it on the board when the image is smaller.
				int height = startImage.getHeight(), width = startImage.getWidth();
				int imgX = 0, imgY = 0;

				if(boardWidth > width) imgX = (boardWidth - width) / 2;
				if(boardHeight > height) imgY = (boardHeight - height) / 2;
								bufferGraphics.drawImage(startImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
				break;
			case STATE_GAME:
				drawGrid(bufferGraphics);
				drawCursor(bufferGraphics);
				drawPanel(bufferGraphics);
				break;
			case STATE_GAME_OVER:
			case STATE_GAME_OVER_HIGH_SCORE:
				drawGrid(bufferGraphics);
				drawCursor(bufferGraphics);
				drawPanel(bufferGraphics);
				drawCenteredMessage(bufferGraphics, largeFont, gameOverText);
				break;
			case STATE_LEVEL_COMPLETE:
				drawGrid(bufferGraphics);
				drawCursor(bufferGraphics);
				drawPanel(bufferGraphics);
				drawCenteredMessage(bufferGraphics, largeFont, levelPrefix + level);
				break;
			case STATE_TRY_AGAIN:
				drawGrid(bufferGraphics);
				drawCursor(bufferGraphics);
				drawPanel(bufferGraphics);
				drawCenteredMessage(bufferGraphics, largeFont, restartPrefix + level);
				break;
			case STATE_HIGH_SCORE:
			case STATE_HIGH_SCORE_DONE:
				drawGrid(bufferGraphics);
				drawCursor(bufferGraphics);
				drawPanel(bufferGraphics);
				drawCenteredMessage(bufferGraphics, largeFont, gameOverText);
				drawLowerMessage(bufferGraphics, panelFont, newHighScoreText);
				break;
		}


		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Clears the area to black, then draws each non-empty cell one pixel smaller than cellSize, so
	 * gaps appear. The top and left edges are drawn in the highlight colour and the bottom and
	 * right edges in the shadow colour, which gives each cell a bevel.
	 */
	private void drawGrid(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.width, this.height);

		for(int x = 0; x < grid.length; x++) {
			for(int y = 0; y < grid[0].length; y++) {
				if(fillColors[grid[x][y]] != 0x00000000) {
					g.setColor(fillColors[grid[x][y]]);
					g.fillRect(x * cellSize, y * cellSize, cellSize -1, cellSize - 1);
					g.setColor(highlightColors[grid[x][y]]);
					g.drawLine(x * cellSize, y * cellSize, x * cellSize + cellSize - 1, y * cellSize);
					g.drawLine(x * cellSize, y * cellSize, x * cellSize, y * cellSize + cellSize - 1);
					g.setColor(shadowColors[grid[x][y]]);
					g.drawLine(x * cellSize + cellSize - 1, y * cellSize + cellSize - 1, x * cellSize + cellSize - 1, y * cellSize);
					g.drawLine(x * cellSize + cellSize - 1, y * cellSize + cellSize - 1, x * cellSize, y * cellSize + cellSize - 1);
				}
			}
		}
	}

	/**
	 * Two nested white rectangles make a two-pixel-thick frame around the cursor cell.
	 */
	private void drawCursor(Graphics g) {

		g.setColor(0x00ffffff);
		g.drawRect(cursorX * cellSize, cursorY * cellSize, cellSize - 1, cellSize - 1);
		g.drawRect(cursorX * cellSize + 1, cursorY * cellSize + 1, cellSize - 3, cellSize - 3);
	}


	/**
	 * Places the panel below the board at panelY, with score, tries and level 20 pixels apart.
	 */
	private void drawPanel(Graphics g) {

		g.setColor(0x00e400e4);
		g.fillRect(0, panelY, panelWidth, panelHeight);
		g.setColor(0x009e009e);
		g.drawRect(0, panelY, panelWidth, panelHeight);
		g.setColor(0x00ff00ff);
		g.drawLine(0, panelY, boardWidth, panelY);
		g.drawLine(0, panelY, 0, panelHeight);

		g.setColor(0x00989ca2);
		g.setFont(panelFont);
		g.drawString(scoreLabel + "  " + score, 4, panelY + 5, Graphics.TOP | Graphics.LEFT);
		g.drawString(triesLabel + "  " + tries, 4, panelY + 25, Graphics.TOP | Graphics.LEFT);
		g.drawString(levelLabel + "  " + level, 4, panelY + 45, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Centres the text over the ten-column board. The box starts 6 px left of the text and is
	 * sWidth + 10 wide, so it has 4 px of padding on the right. Example: cellSize 24 and a 100 px
	 * string put the text at x = 70 and the box from x = 64 to 174.
	 */
	private void drawCenteredMessage(Graphics g, Font f, String s) {

		int sWidth = f.stringWidth(s);
		int sHeight = f.getHeight();

		g.setColor(0x00e400e4);
		g.fillRect((10 * cellSize - sWidth) / 2 - 6, (boardHeight - sHeight) / 2 - 5, sWidth + 10, sHeight + 4);
		g.setColor(0x00000000);
		g.drawRect((10 * cellSize - sWidth) / 2 - 6, (boardHeight - sHeight) / 2 - 5, sWidth + 10, sHeight + 4);

		g.setColor(0x00000000);
		g.setFont(f);
		g.drawString(s, (10 * cellSize - sWidth) / 2, (boardHeight - sHeight) / 2, Graphics.TOP | Graphics.LEFT);
	}

	// Draws a message box below the centered one
	private void drawLowerMessage(Graphics g, Font f, String s) {

		// Uses the same horizontal centring as drawCenteredMessage, with the box 30 px lower and
		// the text 30 px below the centred position.
		int sWidth = f.stringWidth(s);
		int sHeight = f.getHeight();

		g.setColor(0x00e400e4);
		g.fillRect((10 * cellSize - sWidth) / 2 - 6, (boardHeight - sHeight) / 2 + 25, sWidth + 10, sHeight + 4);
		g.setColor(0x00000000);
		g.drawRect((10 * cellSize - sWidth) / 2 - 6, (boardHeight - sHeight) / 2 + 25, sWidth + 10, sHeight + 4);

		g.setColor(0x00000000);
		g.setFont(f);
		g.drawString(s, (10 * cellSize - sWidth) / 2, (boardHeight - sHeight) / 2 + 30, Graphics.TOP | Graphics.LEFT);
	}

	//
	// Handle key input
	//
	public final void handleKey(int keyCode) {
		// On the start screen any key starts a new game through reset. Otherwise the arrows move
		// the cursor within the grid bounds and FIRE plays the cell under it.
		if(state == STATE_START_SCREEN) {
			reset();
		} else {
			switch(keyCode) {
				case Canvas.LEFT:
					if(cursorX > 0)
						cursorX--;
					break;
				case Canvas.RIGHT:
					if(cursorX + 1 < grid.length)
						cursorX++;
					break;
				case Canvas.UP:
					if(cursorY > 0)
						cursorY--;
					break;
				case Canvas.DOWN:
					if(cursorY + 1 < grid[0].length)
						cursorY++;
					break;
				case Canvas.FIRE:
					int num = grid[cursorX][cursorY];
					marked[cursorX][cursorY] = num;


					// marked is cleared before the fill, so the starting cell is counted only when
					// a neighbour recurses back to it. A lone tile therefore gives chainCount 0,
					// and a group of n ≥ 2 tiles gives exactly n. Example: a 5-tile group at level
					// 2 adds 5 × 2 = 10 to score.
					if(num != EMPTY) {
						for(int k = 0; k < grid.length; k++)
							for(int l = 0; l < grid[0].length; l++)
								marked[k][l] = EMPTY;

						chainCount = 0;
						floodFill(cursorX, cursorY, num);

						if(chainCount > 1) {
							score += chainCount * level;

							for(int k = 0; k < grid.length; k++) {
								for(int l = 0; l < grid[0].length; l++) {
									if(marked[k][l] != EMPTY) {
										grid[k][l] = EMPTY;
									}
								}
							}

							// compact cells
							for(int column = 0; column < grid.length; column++) {
								if(columnHasTiles(column)) {
									// Gravity pass. At the first gap from the bottom, the inner
									// scan moves every tile above it down into consecutive cells,
									// keeping their order. The outer loop then meets only empty
									// cells, and row 0 is never checked as a gap.
									int j = grid[0].length - 1;
									while(j> 0) {
										if(grid[column][j] == EMPTY) {
											for(int k = j - 1; k >= 0; k--) {
												if(grid[column][k] != EMPTY) {
													grid[column][j] = grid[column][k];
													grid[column][k] = EMPTY;
													j--;
												}
											}
										}
										j--;
									}
								}
							}


							// fill empty columns from center until board borders
							int startCol = grid.length / 2 - 1;

							// left side
							for(int p = startCol; p > 0; p--) {
								// Columns 0..4 are packed rightward toward column 4 and columns
								// 5..9 leftward toward column 5. Each moved column advances p to
								// the next free slot. Example: left half [A, -, B, -, -] becomes
								// [-, -, -, A, B].
								if(!columnHasTiles(p)) {
									for(int k = p - 1; k >= 0; k--) {
										if(columnHasTiles(k)) {
											moveColumn(k, p);
											p--;
										}
									}
								}
							}


							// right side
							for(int p = grid.length / 2; p < grid.length - 1; p++) {
								if(!columnHasTiles(p)) {
									for(int k = p + 1; k < grid.length; k++) {
										if(columnHasTiles(k)) {
											moveColumn(k, p);
											p++;
										}
									}
								}
							}

							// check if any match after modifying grid
							boolean complete = true;
							// complete stays true only if no tile shares its colour with its left
							// or upper neighbour, which means no legal move remains. done stops
							// the outer loop after the first match.
							int e = 0;
							boolean done = false;

							while(e < grid.length && !done) {
								for(int f = grid[0].length - 1; f >= 0; f--) {
									if(grid[e][f] != EMPTY) {
										if(e > 0 && grid[e][f] == grid[e - 1][f]) {
											complete = false;
											done = true;
											break;
										}

										if(f > 0 && grid[e][f] == grid[e][f - 1]) {
											complete = false;
											done = true;
											break;
										}
									}
								}
								e++;
							}

							if(complete) {
								boolean levelDone = true;
								boolean finished = false;

								for(int g = 0; g < grid.length && !finished; g++) {
									for(int h = grid[0].length - 1; h >= 0; h--) {
										if(grid[g][h] != EMPTY) {
											levelDone = false;
											finished = true;
											break;
										}

									}
								}

								// level is incremented before the overlay shows it, so clearing
								// level 1 displays "Level 2" over a freshly filled grid.
								if(levelDone) {
									state = STATE_LEVEL_COMPLETE;
									level++;
									fillGrid();
									timer.schedule(new AnimationTask(this), 1800);
								} else {
									// try again
									tries--;
									state = STATE_TRY_AGAIN;

									if(tries == 0) {
										// game over
										state = STATE_GAME_OVER;
										if(scoreCanvas.qualifiesForHighScore(score)) {
											timer.schedule(new AnimationTask(this), 1300);
											state = STATE_GAME_OVER_HIGH_SCORE;
										}
										canvas.repaint();
									} else {
										timer.schedule(new AnimationTask(this), 1300);
									}
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
		canvas.repaint();
	}

	/**
	 * Left, right and upward neighbours are handled recursively, while the downward direction is
	 * followed by incrementing y in this loop, which reduces recursion depth. Each cell is marked
	 * before it is visited, so no cell is counted twice.
	 */
	private void floodFill(int x, int y, int type) {

		while(true) {
			// check left
			if(x > 0 && grid[x - 1][y] == type && marked[x - 1][y] != type) {
				marked[x - 1][y] = type;
				chainCount++;
				floodFill(x - 1, y, type);
			}

			// check right
			if(x + 1 < grid.length && grid[x + 1][y] == type && marked[x + 1][y] != type) {
				marked[x + 1][y] = type;
				chainCount++;
				floodFill(x + 1, y, type);
			}

			// check up
			if(y > 0 && grid[x][y - 1] == type && marked[x][y - 1] != type) {
				marked[x][y - 1] = type;
				chainCount++;
				floodFill(x, y - 1, type);
			}

			// check down
			if(y + 1 < grid[0].length && grid[x][y + 1] == type &&  marked[x][y + 1] != type) {
				marked[x][y + 1] = type;
				chainCount++;
				y++;
			} else {
				break;
			}
		}
	}

	/**
	 * Returns true as soon as any cell of the column is non-empty.
	 */
	private boolean columnHasTiles(int column) {
		for(int y = grid[0].length - 1; y >= 0; y--) {
			if(grid[column][y] != EMPTY)
				return true;
		}

		return false;
	}


	/**
	 * Copies the column and empties the source. The target column is expected to be empty.
	 */
	private void moveColumn(int from, int to) {
		for(int i = 0; i < grid[0].length; i++) {
			grid[to][i] = grid[from][i];
			grid[from][i] = EMPTY;
		}
	}

	/**
	 * Clearing startImage is safe here because the start screen is only painted before the first
	 * reset. Cursor position is not reset.
	 */
	public final void reset() {

		startImage = null;

		level = 1;
		score = 0;
		tries = 10;

		state = STATE_GAME;   
		fillGrid();
		canvas.repaint();
	}

	/**
	 * These static accessors take the board as an argument, so other classes can read or change
	 * its private fields without instance methods.
	 */
	static int getState(GameBoard board) {
		return board.state;
	}

	static int setState(GameBoard board, int state) {
		board.state = state;
		return state;
	}

	static Timer getTimer(GameBoard board) {
		return board.timer;
	}

	static int getScore(GameBoard board) {
		return board.score;
	}

	static GameCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Refills the grid at the current level without touching score, tries or state.
	 */
	static void regenerate(GameBoard board) {
		board.fillGrid();
	}
}
