/**
 * Holds tile flags in a row-major byte grid and tests a pixel box against 22-pixel tiles.
 * Direction codes 8, 4, 2 and 1 move up, down, left and right, and each is blocked only by the
 * flag bit of the same value. canMove says whether the box may move speed pixels, slideDistance
 * says how far it may move before touching a blocker, and hasFlagAt tests one tile. Until setSize
 * and setTiles are called every tile reads as 0.
 */
public final class TileMap {
    private static final int TILE_W = 22;
    private static final int TILE_H = 22;

    private static final int TILE_WALL_R = 1;
    private static final int TILE_WALL_L = 2;
    private static final int TILE_FLOOR  = 4;
    private static final int TILE_HANG   = 8;

    public static int width = -1;
    public static int height = -1;
    public static byte[] tiles;

    public static final void setSize(int width, int height) {
        TileMap.width  = width;
        TileMap.height = height;
    }

    public static final void setTiles(byte[] data) {
        tiles = data;
    }

    private static int tileAt(int x, int y) {
        try {
            // Cells outside the grid, or any failed read, count as tiles with no flags.
            if (x <= -1 || x >= width || y <= -1 || y >= height) return 0;
            return (int) (tiles[x + (y * width)]);
        } catch (Exception e) {
        }
        return 0;
    }

    public static final boolean canMove(int posX, int posY, int width, int height, int direction, int speed) {
        if (direction == 8) {
            // Only the row the top edge would enter is probed, across every column from left edge
            // to right edge inclusive; division truncates toward zero, so a probe up to 21 pixels
            // above the grid still tests row 0.
            int row  = (posY - speed) / TILE_H;
            int colA = posX / TILE_W;
            int colB = (posX + width) / TILE_W;

            if (row > -1 && row < TileMap.height) {
                if (colA == colB && (tileAt(colA, row) & TILE_HANG) != 0) {
                    return false;
                }

                for (int col = colA; col < colB + 1; col++) {
                    if (col > -1 && col < TileMap.width && (tileAt(col, row) & TILE_HANG) != 0) {
                        return false;
                    }
                }
            }
        } else if (direction == 4) {
            int row  = (posY + height + speed) / TILE_H;
            int colA = posX / TILE_W;
            int colB = (posX + width) / TILE_W;

            if (row > -1 && row < TileMap.height) {
                if (colA == colB && (tileAt(colA, row) & TILE_FLOOR) != 0) {
                    return false;
                }

                for (int col = colA; col < colB + 1; col++) {
                    if (col > -1 && col < TileMap.width && (tileAt(col, row) & TILE_FLOOR) != 0) {
                        return false;
                    }
                }
            }
        } else if (direction == 2) {
            // Sideways moves mirror this, probing one column across the rows from posY to posY +
            // height.
            int col  = (posX - speed) / TILE_W;
            int rowA = posY / TILE_H;
            int rowB = (posY + height) / TILE_H;

            if (col > -1 && col < TileMap.width) {
                if (rowA == rowB && (tileAt(col, rowA) & TILE_WALL_L) != 0) {
                    return false;
                }

                for (int row = rowA; row < rowB + 1; row++) {
                    if (row > -1 && row < TileMap.height && (tileAt(col, row) & TILE_WALL_L) != 0) {
                        return false;
                    }
                }
            }
        } else if (direction == 1) {
            int col  = (posX + width + speed) / TILE_W;
            int rowA = posY / TILE_H;
            int rowB = (posY + height) / TILE_H;

            if (col > -1 && col < TileMap.width) {
                if (rowA == rowB && (tileAt(col, rowA) & TILE_WALL_R) != 0) {
                    return false;
                }

                for (int row = rowA; row < rowB + 1; row++) {
                    if (row > -1 && row < TileMap.height && (tileAt(col, row) & TILE_WALL_R) != 0) {
                        return false;
                    }
                }
            }
        }

        // Unknown direction codes and probes outside the grid never block.
        return true;
    }

    public static final boolean hasFlagAt(int posX, int posY, int width, int flag) {
        // Tests one tile in posY's row: the left edge's column for the left-wall bit, otherwise
        // the right edge's column.
        return (tileAt(((flag == TILE_WALL_L) ? posX : posX + width) / TILE_W, posY / TILE_H) & flag) != 0;
    }

    /**
     * Returns at most distance pixels, stopping at the first blocking tile; with no blocker, or on
     * any exception, the whole distance comes back.
     */
    public static final int slideDistance(int posX, int posY, int width, int height, int direction, int distance) {
        try {
            int result;

            if (direction == 8) {
                int row  = (posY - distance) / TILE_H;
                int colA = posX / TILE_W;
                int colB = (posX + width) / TILE_W;

                if (row > -1 && row < TileMap.height) {
                    if (colA == colB && (tileAt(colA, row) & TILE_HANG) != 0) {
                        // posY 50 and distance 10 probe row 1, pixels 22 to 43, and give 50 - 43 =
                        // 7, leaving the top at 43.
                        result = posY - (((row + 1) * TILE_H) - 1);
                        return (result > distance) ? distance : result;
                    }

                    for (int col = colA; col < colB + 1; col++) {
                        if (col > -1 && col < TileMap.width && (tileAt(col, row) & TILE_HANG) != 0) {
                            result = posY - (((row + 1) * TILE_H) - 1);
                            return (result > distance) ? distance : result;
                        }
                    }
                }
            } else if (direction == 4) {
                int row  = (posY + height + distance) / TILE_H;
                int colA = posX / TILE_W;
                int colB = (posX + width) / TILE_W;

                if (row > -1 && row < TileMap.height) {
                    if (colA == colB && (tileAt(colA, row) & TILE_FLOOR) != 0) {
                        // posY 0, height 10 and distance 15 probe row 1 and give 22 - 10 - 1 = 11,
                        // leaving the bottom at 21, just above the floor tile; a bottom edge
                        // already in that row gives a negative result.
                        result = (row * TILE_H) - (posY + height) - 1;
                        return (result > distance) ? distance : result;
                    }

                    for (int col = colA; col < colB + 1; col++) {
                        if (col > -1 && col < TileMap.width && (tileAt(col, row) & TILE_FLOOR) != 0) {
                            result = (row * TILE_H) - (posY + height) - 1;
                            return (result > distance) ? distance : result;
                        }
                    }
                }
            } else if (direction == 2) {
                int col  = (posX - distance) / TILE_W;
                int rowA = posY / TILE_H;
                int rowB = (posY + height) / TILE_H;

                if (col > -1 && col < TileMap.width) {
                    if (rowA == rowB && (tileAt(col, rowA) & TILE_WALL_L) != 0) {
                        // Moves only back to the start of the current column: posX 50 and distance
                        // 10 give 50 % 22 = 6, putting x at 44; a negative remainder becomes 0.
                        result = posX % TILE_W;
                        if (result < 0) result = 0;
                        return (result > distance) ? distance : result;
                    }

                    for (int row = rowA; row < rowB + 1; row++) {
                        if (row > -1 && row < TileMap.height && (tileAt(col, row) & TILE_WALL_L) != 0) {
                            result = posX % TILE_W;
                            if (result < 0) result = 0;
                            return (result > distance) ? distance : result;
                        }
                    }
                }
            } else if (direction == 1) {
                int col  = (posX + width + distance) / TILE_W;
                int rowA = posY / TILE_H;
                int rowB = (posY + height) / TILE_H;

                if (col > -1 && col < TileMap.width) {
                    if (rowA == rowB && (tileAt(col, rowA) & TILE_WALL_R) != 0) {
                        // posX 10, width 10 and distance 5 probe column 1 and give 22 - 20 - 1 =
                        // 1, leaving the right edge at 21; negatives become 0.
                        result = (col * TILE_W) - (posX + width) - 1;
                        if (result < 0) result = 0;
                        return (result > distance) ? distance : result;
                    }

                    for (int row = rowA; row < rowB + 1; row++) {
                        if (row > -1 && row < TileMap.height && (tileAt(col, row) & TILE_WALL_R) != 0) {
                            result = (col * TILE_W) - (posX + width) - 1;
                            if (result < 0) result = 0;
                            return (result > distance) ? distance : result;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return distance;
    }
}
