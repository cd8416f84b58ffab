/*
 * chess-engine.c: the native chess engine of uk.co.zalnovik.chess.ChessGridView
 * (libchess-engine.so).
 *
 * It holds one process-global game: the rules of chess on a 10x12 mailbox
 * (h1=21, a1=28, a8=98; piece code = type + colour, empty 16), the history of entries (piece
 * moves, offers, answers, resignations) that rewinds and jumps by replay, clocks, draw rules,
 * captured counts, threats, move text, PGN export, an Elo update and an alpha-beta AI with
 * iterative deepening and quiescence that runs on its own thread, on a copy of the position.
 *
 * Layout: board and move generation, evaluation and search, the game model, the AI driver,
 * then thin JNI wrappers. One mutex (g_mx) guards all game state; the search thread only takes
 * it to publish its best move.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---------------------------------------------------------------------------------------------
 * Board, pieces, moves
 * ------------------------------------------------------------------------------------------- */
enum { PAWN = 0, KNIGHT = 2, BISHOP = 4, ROOK = 6, QUEEN = 8, KING = 10,
       EMPTY = 16, EDGE = 32, RESIGN = 34, ILLEGALPC = 99 };
enum { F_EP = 1, F_CASTLE = 2, F_DOUBLE = 4 };
#define MFROM(m)  ((m) & 127)
#define MTO(m)    (((m) >> 7) & 127)
#define MPROMO(m) (((m) >> 14) & 31)
#define MFLAGS(m) ((m) >> 19)
#define MKMOVE(f, t, p, fl) ((f) | ((t) << 7) | ((p) << 14) | ((fl) << 19))
#define MAXMOVES 256
#define MAXENT 1200          /* the Java save buffer holds 1200 records */
#define MAXPLY 64
#define INF 1000000
#define MATE 30000

typedef struct {
    uint8_t b[120];
    int side, castle, ep, fifty;   /* castle bits: 1 white h-side, 2 white a-side, 4/8 black */
    int ksq[2];
    uint64_t key;
} Pos;

static const int KN_OFF[8] = { 8, -8, 12, -12, 19, -19, 21, -21 };
static const int KG_OFF[8] = { 1, -1, 9, -9, 10, -10, 11, -11 };
static const int DIAG[4] = { 9, -9, 11, -11 };
static const int ORTH[4] = { 1, -1, 10, -10 };
static const int VAL[6] = { 100, 320, 330, 500, 900, 0 };

static int SQ64[64];                   /* the playing squares, a8 first (index = PST index) */
static int CMASK[120];                 /* castling rights kept after a move touches a square */
static uint64_t ZP[12][120], ZC[16], ZEP[120], ZSIDE;

static int on_board(int sq) { return sq >= 21 && sq <= 98 && sq % 10 >= 1 && sq % 10 <= 8; }
static int sq_file(int sq) { return 8 - sq % 10; }          /* a = 0 .. h = 7 */
static int sq_rank(int sq) { return sq / 10 - 2; }          /* rank 1 = 0 .. rank 8 = 7 */

static uint64_t splitmix(uint64_t *s)
{
    uint64_t z = (*s += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static void tables_init(void)
{
    uint64_t s = 20240601;
    for (int r = 7, n = 0; r >= 0; r--)
        for (int f = 0; f < 8; f++) SQ64[n++] = 10 * (r + 2) + (8 - f);
    for (int i = 0; i < 120; i++) {
        CMASK[i] = 15;
        ZEP[i] = splitmix(&s);
        for (int p = 0; p < 12; p++) ZP[p][i] = splitmix(&s);
    }
    CMASK[24] = 12; CMASK[21] = 14; CMASK[28] = 13;
    CMASK[94] = 3;  CMASK[91] = 11; CMASK[98] = 7;
    for (int i = 0; i < 16; i++) ZC[i] = splitmix(&s);
    ZSIDE = splitmix(&s);
}

static uint64_t pos_key(const Pos *p)
{
    uint64_t k = ZC[p->castle] ^ (p->side ? ZSIDE : 0) ^ (p->ep ? ZEP[p->ep] : 0);
    for (int i = 0; i < 64; i++)
        if (p->b[SQ64[i]] < 12) k ^= ZP[p->b[SQ64[i]]][SQ64[i]];
    return k;
}

/* Standard start position, minus the handicap piece: 1-4 black's, 11-14 white's f-pawn, knight, rook or queen. */
static void pos_start(Pos *p, int handicap)
{
    static const uint8_t back[8] = { ROOK, KNIGHT, BISHOP, KING, QUEEN, BISHOP, KNIGHT, ROOK };
    memset(p, 0, sizeof *p);
    for (int i = 0; i < 120; i++) p->b[i] = on_board(i) ? EMPTY : EDGE;
    for (int u = 1; u <= 8; u++) {
        p->b[20 + u] = back[u - 1];     p->b[30 + u] = PAWN;
        p->b[90 + u] = back[u - 1] + 1; p->b[80 + u] = PAWN + 1;
    }
    p->castle = 15; p->ksq[0] = 24; p->ksq[1] = 94;
    int kind = handicap % 10, c = handicap >= 11 && handicap <= 14 ? 0 : 1;
    if ((handicap >= 1 && handicap <= 4) || (handicap >= 11 && handicap <= 14)) {
        static const int sqw[5] = { 0, 33, 27, 28, 25 };   /* f2, b1, a1, d1 */
        int sq = sqw[kind] + (c ? (kind == 1 ? 50 : 70) : 0);
        p->b[sq] = EMPTY;
        if (kind == 3) p->castle &= c ? ~8 : ~2;
    }
    p->key = pos_key(p);
}

static int attacked(const Pos *p, int sq, int by)
{
    const uint8_t *b = p->b;
    if (by == 0) { if (b[sq - 9] == PAWN || b[sq - 11] == PAWN) return 1; }
    else if (b[sq + 9] == PAWN + 1 || b[sq + 11] == PAWN + 1) return 1;
    for (int i = 0; i < 8; i++) {
        if (b[sq + KN_OFF[i]] == KNIGHT + by) return 1;
        if (b[sq + KG_OFF[i]] == KING + by) return 1;
    }
    for (int i = 0; i < 4; i++) {
        int t = sq + DIAG[i];
        while (b[t] == EMPTY) t += DIAG[i];
        if (b[t] == BISHOP + by || b[t] == QUEEN + by) return 1;
        t = sq + ORTH[i];
        while (b[t] == EMPTY) t += ORTH[i];
        if (b[t] == ROOK + by || b[t] == QUEEN + by) return 1;
    }
    return 0;
}

static int in_check(const Pos *p) { return attacked(p, p->ksq[p->side], p->side ^ 1); }

static int add_pawn(int *mv, int n, int f, int t, int promo_rank, int fl, int us, int caps)
{
    if (!promo_rank) { mv[n++] = MKMOVE(f, t, 0, fl); return n; }
    mv[n++] = MKMOVE(f, t, QUEEN + us, 0);
    if (!caps) {
        mv[n++] = MKMOVE(f, t, ROOK + us, 0);
        mv[n++] = MKMOVE(f, t, BISHOP + us, 0);
        mv[n++] = MKMOVE(f, t, KNIGHT + us, 0);
    }
    return n;
}

/* Pseudo-legal moves; caps = captures and queen promotions only (quiescence). */
static int gen(const Pos *p, int *mv, int caps)
{
    const uint8_t *b = p->b;
    int n = 0, us = p->side, them = us ^ 1;
    for (int i = 0; i < 64; i++) {
        int sq = SQ64[i], pc = b[sq];
        if (pc >= 12 || (pc & 1) != us) continue;
        int type = pc & ~1;
        if (type == PAWN) {
            int dir = us ? -10 : 10, t = sq + dir, pr = (t / 10 == (us ? 2 : 9));
            if (b[t] == EMPTY) {
                if (pr || !caps) n = add_pawn(mv, n, sq, t, pr, 0, us, caps);
                if (!caps && sq / 10 == (us ? 8 : 3) && b[t + dir] == EMPTY)
                    mv[n++] = MKMOVE(sq, t + dir, 0, F_DOUBLE);
            }
            for (int d = -1; d <= 1; d += 2) {
                int c = t + d;
                if (b[c] < 12 && (b[c] & 1) == them) n = add_pawn(mv, n, sq, c, pr, 0, us, caps);
                else if (c == p->ep && p->ep) mv[n++] = MKMOVE(sq, c, 0, F_EP);
            }
        } else if (type == KNIGHT || type == KING) {
            const int *off = type == KNIGHT ? KN_OFF : KG_OFF;
            for (int k = 0; k < 8; k++) {
                int t = sq + off[k];
                if (b[t] == EMPTY ? !caps : (b[t] < 12 && (b[t] & 1) == them))
                    mv[n++] = MKMOVE(sq, t, 0, 0);
            }
        } else {
            for (int k = 0; k < 8; k++) {
                int d = k < 4 ? DIAG[k] : ORTH[k - 4];
                if ((type == BISHOP && k >= 4) || (type == ROOK && k < 4)) continue;
                int t = sq + d;
                for (; b[t] == EMPTY; t += d)
                    if (!caps) mv[n++] = MKMOVE(sq, t, 0, 0);
                if (b[t] < 12 && (b[t] & 1) == them) mv[n++] = MKMOVE(sq, t, 0, 0);
            }
        }
    }
    if (!caps) {
        int o = us ? 70 : 0, k = 24 + o;
        if (b[k] == KING + us && !attacked(p, k, them)) {
            if ((p->castle & (us ? 4 : 1)) && b[21 + o] == ROOK + us && b[22 + o] == EMPTY &&
                b[23 + o] == EMPTY && !attacked(p, 23 + o, them) && !attacked(p, 22 + o, them))
                mv[n++] = MKMOVE(k, 22 + o, 0, F_CASTLE);
            if ((p->castle & (us ? 8 : 2)) && b[28 + o] == ROOK + us && b[25 + o] == EMPTY &&
                b[26 + o] == EMPTY && b[27 + o] == EMPTY && !attacked(p, 25 + o, them) &&
                !attacked(p, 26 + o, them))
                mv[n++] = MKMOVE(k, 26 + o, 0, F_CASTLE);
        }
    }
    return n;
}

/* Copy-make: returns 0 when the move leaves the mover's king attacked. */
static int make(const Pos *src, Pos *p, int m)
{
    *p = *src;
    int f = MFROM(m), t = MTO(m), fl = MFLAGS(m), us = p->side, pc = p->b[f], cap = p->b[t];
    int np = MPROMO(m) ? MPROMO(m) : pc;
    uint64_t k = p->key ^ ZC[p->castle] ^ ZSIDE;
    if (p->ep) k ^= ZEP[p->ep];
    p->ep = 0;
    p->fifty++;
    if (cap < 12) { k ^= ZP[cap][t]; p->fifty = 0; }
    k ^= ZP[pc][f] ^ ZP[np][t];
    p->b[f] = EMPTY; p->b[t] = np;
    if ((pc & ~1) == PAWN) {
        p->fifty = 0;
        if (fl & F_EP) {
            int cs = us ? t + 10 : t - 10;
            k ^= ZP[p->b[cs]][cs]; p->b[cs] = EMPTY;
        } else if ((fl & F_DOUBLE) && (p->b[t - 1] == PAWN + (us ^ 1) || p->b[t + 1] == PAWN + (us ^ 1))) {
            p->ep = (f + t) / 2; k ^= ZEP[p->ep];
        }
    }
    if (fl & F_CASTLE) {
        int o = us ? 70 : 0, rf = (t - o == 22) ? 21 + o : 28 + o, rt = (t - o == 22) ? 23 + o : 25 + o;
        k ^= ZP[ROOK + us][rf] ^ ZP[ROOK + us][rt];
        p->b[rt] = p->b[rf]; p->b[rf] = EMPTY;
    }
    if ((pc & ~1) == KING) p->ksq[us] = t;
    p->castle &= CMASK[f] & CMASK[t];
    p->side ^= 1;
    p->key = k ^ ZC[p->castle];
    return !attacked(p, p->ksq[us], us ^ 1);
}

static int legal_moves(const Pos *p, int *out)
{
    int mv[MAXMOVES], n = gen(p, mv, 0), k = 0;
    Pos c;
    for (int i = 0; i < n; i++)
        if (make(p, &c, mv[i])) out[k++] = mv[i];
    return k;
}

static int captured_code(const Pos *p, int m)
{
    return (MFLAGS(m) & F_EP) ? PAWN + (p->side ^ 1) : p->b[MTO(m)];
}

static int insufficient(const Pos *p)
{
    int minors = 0, knights = 0, bcol[2] = { 0, 0 };
    for (int i = 0; i < 64; i++) {
        int sq = SQ64[i], t = p->b[sq] & ~1;
        if (p->b[sq] >= 12 || t == KING) continue;
        if (t == PAWN || t == ROOK || t == QUEEN) return 0;
        minors++;
        if (t == KNIGHT) knights++;
        else bcol[(sq_file(sq) + sq_rank(sq)) & 1]++;
    }
    return minors <= 1 || (knights == 0 && (bcol[0] == 0 || bcol[1] == 0));
}

/* SAN of legal move m in p, with + or # */
static void san(const Pos *p, int m, char *out)
{
    int f = MFROM(m), t = MTO(m), pc = p->b[f], type = pc & ~1, n = 0, mv[MAXMOVES];
    if (MFLAGS(m) & F_CASTLE) n = sprintf(out, (t % 10 == 2) ? "O-O" : "O-O-O");
    else {
        int cap = captured_code(p, m) < 12;
        if (type == PAWN) {
            if (cap) { out[n++] = 'a' + sq_file(f); out[n++] = 'x'; }
        } else {
            int nl = legal_moves(p, mv), samef = 0, samer = 0, amb = 0;
            out[n++] = "PNBRQK"[type / 2];
            for (int i = 0; i < nl; i++) {
                int of = MFROM(mv[i]);
                if (MTO(mv[i]) != t || of == f || p->b[of] != pc) continue;
                amb = 1;
                if (sq_file(of) == sq_file(f)) samef = 1;
                if (sq_rank(of) == sq_rank(f)) samer = 1;
            }
            if (amb && (!samef || samer)) out[n++] = 'a' + sq_file(f);
            if (amb && samef) out[n++] = '1' + sq_rank(f);
            if (cap) out[n++] = 'x';
        }
        out[n++] = 'a' + sq_file(t); out[n++] = '1' + sq_rank(t);
        if (MPROMO(m)) { out[n++] = '='; out[n++] = "PNBRQK"[MPROMO(m) / 2]; }
    }
    Pos c;
    make(p, &c, m);
    if (in_check(&c)) out[n++] = legal_moves(&c, mv) ? '+' : '#';
    out[n] = 0;
}

/* ---------------------------------------------------------------------------------------------
 * Evaluation (centipawns, from the side to move)
 * ------------------------------------------------------------------------------------------- */
static const signed char PST[7][64] = {   /* white's view, a8 first: P N B R Q K(middle) K(end) */
    {  0,  0,  0,  0,  0,  0,  0,  0, 50, 50, 50, 50, 50, 50, 50, 50, 10, 10, 20, 30, 30, 20, 10, 10,
       5,  5, 10, 25, 25, 10,  5,  5,  0,  0,  0, 20, 20,  0,  0,  0,  5, -5,-10,  0,  0,-10, -5,  5,
       5, 10, 10,-20,-20, 10, 10,  5,  0,  0,  0,  0,  0,  0,  0,  0 },
    {-50,-40,-30,-30,-30,-30,-40,-50,-40,-20,  0,  0,  0,  0,-20,-40,-30,  0, 10, 15, 15, 10,  0,-30,
     -30,  5, 15, 20, 20, 15,  5,-30,-30,  0, 15, 20, 20, 15,  0,-30,-30,  5, 10, 15, 15, 10,  5,-30,
     -40,-20,  0,  5,  5,  0,-20,-40,-50,-40,-30,-30,-30,-30,-40,-50 },
    {-20,-10,-10,-10,-10,-10,-10,-20,-10,  0,  0,  0,  0,  0,  0,-10,-10,  0,  5, 10, 10,  5,  0,-10,
     -10,  5,  5, 10, 10,  5,  5,-10,-10,  0, 10, 10, 10, 10,  0,-10,-10, 10, 10, 10, 10, 10, 10,-10,
     -10,  5,  0,  0,  0,  0,  5,-10,-20,-10,-10,-10,-10,-10,-10,-20 },
    {  0,  0,  0,  0,  0,  0,  0,  0,  5, 10, 10, 10, 10, 10, 10,  5, -5,  0,  0,  0,  0,  0,  0, -5,
      -5,  0,  0,  0,  0,  0,  0, -5, -5,  0,  0,  0,  0,  0,  0, -5, -5,  0,  0,  0,  0,  0,  0, -5,
      -5,  0,  0,  0,  0,  0,  0, -5,  0,  0,  0,  5,  5,  0,  0,  0 },
    {-20,-10,-10, -5, -5,-10,-10,-20,-10,  0,  0,  0,  0,  0,  0,-10,-10,  0,  5,  5,  5,  5,  0,-10,
      -5,  0,  5,  5,  5,  5,  0, -5,  0,  0,  5,  5,  5,  5,  0, -5,-10,  5,  5,  5,  5,  5,  0,-10,
     -10,  0,  5,  0,  0,  0,  0,-10,-20,-10,-10, -5, -5,-10,-10,-20 },
    {-30,-40,-40,-50,-50,-40,-40,-30,-30,-40,-40,-50,-50,-40,-40,-30,-30,-40,-40,-50,-50,-40,-40,-30,
     -30,-40,-40,-50,-50,-40,-40,-30,-20,-30,-30,-40,-40,-30,-30,-20,-10,-20,-20,-20,-20,-20,-20,-10,
      20, 20,  0,  0,  0,  0, 20, 20, 20, 30, 10,  0,  0, 10, 30, 20 },
    {-50,-40,-30,-20,-20,-30,-40,-50,-30,-20,-10,  0,  0,-10,-20,-30,-30,-10, 20, 30, 30, 20,-10,-30,
     -30,-10, 30, 40, 40, 30,-10,-30,-30,-10, 30, 40, 40, 30,-10,-30,-30,-10, 20, 30, 30, 20,-10,-30,
     -30,-30,  0,  0,  0,  0,-30,-30,-50,-30,-30,-30,-30,-30,-30,-50 }
};

static int eval(const Pos *p)
{
    int s[2] = { 0, 0 }, kmg[2] = { 0, 0 }, keg[2] = { 0, 0 }, mat[2] = { 0, 0 };
    int pawns[2] = { 0, 0 }, bish[2] = { 0, 0 }, phase = 0;
    for (int i = 0; i < 64; i++) {
        int pc = p->b[SQ64[i]];
        if (pc >= 12) continue;
        int c = pc & 1, t = pc >> 1, idx = c ? (7 - i / 8) * 8 + i % 8 : i;
        if (t == 5) { kmg[c] = PST[5][idx]; keg[c] = PST[6][idx]; continue; }
        s[c] += VAL[t] + PST[t][idx];
        if (t == 0) pawns[c]++;
        else { mat[c] += VAL[t]; phase += t == 4 ? 4 : t == 3 ? 2 : 1; }
        if (t == 2) bish[c]++;
    }
    if (phase > 24) phase = 24;
    int sc = s[0] - s[1] + ((kmg[0] - kmg[1]) * phase + (keg[0] - keg[1]) * (24 - phase)) / 24;
    sc += (bish[0] >= 2 ? 30 : 0) - (bish[1] >= 2 ? 30 : 0);
    for (int c = 0; c < 2; c++) {          /* a lone king: drive it to the edge, come close */
        int w = c ^ 1, k = p->ksq[c], kw = p->ksq[w];
        if (mat[c] || pawns[c] || mat[w] < 500) continue;
        int cf = sq_file(k) < 4 ? 3 - sq_file(k) : sq_file(k) - 4;
        int cr = sq_rank(k) < 4 ? 3 - sq_rank(k) : sq_rank(k) - 4;
        int df = abs(sq_file(k) - sq_file(kw)), dr = abs(sq_rank(k) - sq_rank(kw));
        int bonus = 10 * (cf + cr) + 4 * (14 - df - dr);
        sc += w == 0 ? bonus : -bonus;
    }
    if (sc > 0 && !pawns[0] && mat[0] < 400) sc = 0;     /* cannot win with a lone minor */
    if (sc < 0 && !pawns[1] && mat[1] < 400) sc = 0;
    return (p->side ? -sc : sc) + 10;
}

/* ---------------------------------------------------------------------------------------------
 * Search (used by one thread at a time: the AI worker in Start, then the search thread)
 * ------------------------------------------------------------------------------------------- */
typedef struct { uint64_t key; int move; int16_t score; int8_t depth, flag; } TTEntry;
#define TTSIZE (1 << 17)
static TTEntry g_tt[TTSIZE];

typedef struct {
    Pos root;
    int maxd, stop, nodes, np, alive;  /* alive: the search thread runs (guarded by g_mx) */
    int64_t soft, hard;                 /* ms: no new iteration after soft, stop at hard */
    uint64_t path[MAXENT + MAXPLY + 8]; /* keys since the last irreversible move, for repetition */
    int killer[MAXPLY][2], hist[120][120];
    int rm[MAXMOVES], rn, rscore[MAXMOVES], noise[MAXMOVES];
    int bestm, bests;
    int enable, hint, can_offer, nentries, prev_eval, has_prev;
} Search;

static Search g_s;
static atomic_int g_abort;

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void poll_stop(Search *s)
{
    if ((++s->nodes & 1023) == 0 && (atomic_load(&g_abort) || now_ms() >= s->hard)) s->stop = 1;
}

static int repeated(const Search *s, const Pos *p)
{
    for (int i = s->np - 3; i >= 0 && i >= s->np - 1 - p->fifty; i -= 2)
        if (s->path[i] == p->key) return 1;
    return 0;
}

static void order(const Pos *p, const Search *s, int *mv, int *sc, int n, int ttm, int ply)
{
    for (int i = 0; i < n; i++) {
        int m = mv[i], cap = captured_code(p, m);
        if (m == ttm) sc[i] = 1 << 30;
        else if (cap < 12) sc[i] = 1000000 + VAL[cap >> 1] * 10 - VAL[p->b[MFROM(m)] >> 1] / 10;
        else if (MPROMO(m)) sc[i] = 900000 + MPROMO(m);
        else if (ply < MAXPLY && m == s->killer[ply][0]) sc[i] = 800000;
        else if (ply < MAXPLY && m == s->killer[ply][1]) sc[i] = 799999;
        else sc[i] = s->hist[MFROM(m)][MTO(m)];
    }
}

static int pick(int *mv, int *sc, int n, int i)
{
    int b = i;
    for (int j = i + 1; j < n; j++) if (sc[j] > sc[b]) b = j;
    int m = mv[b], x = sc[b];
    mv[b] = mv[i]; sc[b] = sc[i]; mv[i] = m; sc[i] = x;
    return m;
}

static int qsearch(Search *s, const Pos *p, int alpha, int beta, int ply)
{
    poll_stop(s);
    if (s->stop) return 0;
    int stand = eval(p);
    if (stand >= beta || ply >= MAXPLY - 1) return stand;
    if (stand > alpha) alpha = stand;
    int mv[MAXMOVES], sc[MAXMOVES], n = gen(p, mv, 1);
    order(p, s, mv, sc, n, 0, MAXPLY);
    for (int i = 0; i < n; i++) {
        Pos c;
        if (!make(p, &c, pick(mv, sc, n, i))) continue;
        int v = -qsearch(s, &c, -beta, -alpha, ply + 1);
        if (s->stop) return 0;
        if (v > alpha) { alpha = v; if (v >= beta) break; }
    }
    return alpha;
}

static int negamax(Search *s, const Pos *p, int depth, int alpha, int beta, int ply)
{
    if (p->fifty >= 100 || repeated(s, p)) return 0;
    poll_stop(s);
    if (s->stop) return 0;
    int chk = in_check(p);
    if (chk) depth++;
    if (depth <= 0) return qsearch(s, p, alpha, beta, ply);
    if (ply >= MAXPLY - 1) return eval(p);

    TTEntry *e = &g_tt[p->key & (TTSIZE - 1)];
    int ttm = 0;
    if (e->key == p->key) {
        int v = e->score;
        if (v > MATE - 200) v -= ply; else if (v < -MATE + 200) v += ply;
        ttm = e->move;
        if (e->depth >= depth && (e->flag == 0 || (e->flag == 1 && v >= beta) || (e->flag == 2 && v <= alpha)))
            return v;
    }
    int mv[MAXMOVES], sc[MAXMOVES], n = gen(p, mv, 0), best = -INF, bestm = 0, legal = 0, a0 = alpha;
    order(p, s, mv, sc, n, ttm, ply);
    for (int i = 0; i < n; i++) {
        int m = pick(mv, sc, n, i);
        Pos c;
        if (!make(p, &c, m)) continue;
        legal++;
        s->path[s->np++] = c.key;
        int v = -negamax(s, &c, depth - 1, -beta, -alpha, ply + 1);
        s->np--;
        if (s->stop) return 0;
        if (v > best) { best = v; bestm = m; }
        if (v > alpha) alpha = v;
        if (alpha >= beta) {
            if (captured_code(p, m) >= 12 && !MPROMO(m)) {
                if (s->killer[ply][0] != m) { s->killer[ply][1] = s->killer[ply][0]; s->killer[ply][0] = m; }
                if ((s->hist[MFROM(m)][MTO(m)] += depth * depth) > 500000)
                    for (int a = 0; a < 120; a++) for (int b = 0; b < 120; b++) s->hist[a][b] /= 2;
            }
            break;
        }
    }
    if (!legal) return chk ? -MATE + ply : 0;
    int st = best;
    if (st > MATE - 200) st += ply; else if (st < -MATE + 200) st -= ply;
    e->key = p->key; e->move = bestm; e->score = (int16_t)st; e->depth = (int8_t)depth;
    e->flag = best >= beta ? 1 : best <= a0 ? 2 : 0;
    return best;
}

/* One iteration over the root moves. Each move's score gets its fixed noise (style). Returns 1
 * when a best move was established (at least the first move was fully searched). */
static int root_search(Search *s, int depth)
{
    int alpha = -INF, besti = -1;
    for (int i = 0; i < s->rn; i++) {
        Pos c;
        make(&s->root, &c, s->rm[i]);
        s->path[s->np++] = c.key;
        int a = alpha == -INF ? -INF : alpha - s->noise[i];
        int v = -negamax(s, &c, depth - 1, -INF, -a, 1);
        s->np--;
        if (s->stop) break;
        s->rscore[i] = v;
        if (besti < 0 || v > a) { alpha = v + s->noise[i]; besti = i; s->bests = v; }
    }
    if (besti < 0) return 0;
    s->bestm = s->rm[besti];
    s->rscore[besti] = INF;              /* best first, the rest by score */
    for (int i = 1; i < s->rn; i++)
        for (int j = i; j > 0 && s->rscore[j] > s->rscore[j - 1]; j--) {
            int t = s->rm[j]; s->rm[j] = s->rm[j - 1]; s->rm[j - 1] = t;
            t = s->rscore[j]; s->rscore[j] = s->rscore[j - 1]; s->rscore[j - 1] = t;
            t = s->noise[j]; s->noise[j] = s->noise[j - 1]; s->noise[j - 1] = t;
        }
    return 1;
}

/* ---------------------------------------------------------------------------------------------
 * Game model: entries, replay, state
 * ------------------------------------------------------------------------------------------- */
typedef struct { int h[16]; int move; } Entry;   /* h: the slots that eng_getMoveFromHistory returns */

typedef struct {
    Pos pos;                 /* pos.side = S, the side owing the next piece move */
    int n;                   /* entries applied */
    int pending, offerer;    /* pending: 0 none, 2 draw offer, 3 resign offer (= stage) */
    int result;              /* testGameState code */
    int cap[12], used[2];    /* captured counts; seconds charged per player */
    int last_eval[2], has_eval[2];
    int nkeys;
    uint64_t keys[MAXENT + 1];
} Game;

static pthread_mutex_t g_mx = PTHREAD_MUTEX_INITIALIZER, g_startmx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cv = PTHREAD_COND_INITIALIZER;
static Entry g_ent[MAXENT];
static int g_T, g_handicap, g_lim[2], g_mlim[2], g_tim[2];
static Game g_cur, g_tmp;
static int g_list[MAXMOVES][16], g_nlist;
static int g_mod[16], g_best[16];
static char g_path[401];
static uint64_t g_rng = 1;

static void none_md(int *md) { memset(md, 0, 16 * sizeof(int)); md[0] = md[1] = -1; }
static int cur_player(const Game *g) { return g->pending ? 1 - g->offerer : g->pos.side; }
static int stage(const Game *g) { return g->result ? 4 : g->pending ? g->pending : 1; }
static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static int is_piece_entry(const int *h) { return !h[8] && !h[9] && !h[10] && !h[12] && !h[13]; }

static void game_reset(Game *g)
{
    memset(g, 0, offsetof(Game, keys));
    pos_start(&g->pos, g_handicap);
    g->keys[0] = g->pos.key;
    g->nkeys = 1;
}

static int pos_result(const Game *g)
{
    const Pos *p = &g->pos;
    int mv[MAXMOVES];
    if (!legal_moves(p, mv)) return in_check(p) ? (p->side ? 2 : 3) : 13;
    if (insufficient(p)) return 10;
    if (p->fifty >= 100) return 11;
    int reps = 1;
    for (int i = g->nkeys - 3; i >= 0 && i >= g->nkeys - 1 - p->fifty; i -= 2)
        if (g->keys[i] == p->key) reps++;
    return reps >= 3 ? 12 : 0;
}

/* Finds the legal move a SETUP array names; 0 if none. */
static int find_move(const Pos *p, const int *s)
{
    int mv[MAXMOVES], n = legal_moves(p, mv);
    for (int i = 0; i < n; i++) {
        if (MFROM(mv[i]) != s[0] || MTO(mv[i]) != s[1]) continue;
        if (!MPROMO(mv[i]) || (MPROMO(mv[i]) & ~1) == (s[2] & ~1)) return mv[i];
    }
    return 0;
}

/* Applies one SETUP entry (slots 0..11) to g. Returns 0, changing nothing, if it is illegal. */
static int apply(Game *g, const int *s, Entry *e)
{
    int act = cur_player(g), nf = !!s[5] + !!s[6] + !!s[8] + !!s[9], m = 0;
    if (g->result || nf > 1 || (nf && s[7])) return 0;
    if (s[5] || s[6]) { if (g->pending) return 0; }
    else if (s[8] || s[9]) { if (!g->pending) return 0; }
    else if (s[2] != RESIGN && (g->pending || !(m = find_move(&g->pos, s)))) return 0;

    memset(e, 0, sizeof *e);
    e->h[5] = clampi(s[11], -8388607, 8388607);
    e->h[6] = clampi(s[3], 0, 65535);
    e->h[14] = act;
    if (s[5] || s[6]) {
        g->pending = s[5] ? 2 : 3; g->offerer = act; e->h[s[5] ? 9 : 10] = 1;
    } else if (s[8] || s[9]) {
        if (s[8]) g->result = g->pending == 2 ? 14 : 8 + g->offerer;
        g->pending = 0; e->h[s[8] ? 12 : 13] = 1;
    } else if (!m) {
        g->result = 8 + act; e->h[3] = RESIGN;
    } else {
        Pos c;
        int cap = captured_code(&g->pos, m);
        make(&g->pos, &c, m);
        e->move = m;
        e->h[0] = MFROM(m); e->h[1] = MTO(m); e->h[2] = g->pos.b[MFROM(m)];
        e->h[3] = c.b[MTO(m)]; e->h[4] = cap;
        if (cap < 12) g->cap[cap]++;
        g->pos = c;
        g->keys[g->nkeys++] = c.key;
        if (s[7]) { g->pending = 2; g->offerer = act; e->h[11] = 1; }
        if ((g->result = pos_result(g))) g->pending = 0;
    }
    g->used[act] += e->h[6];
    if (e->h[5]) { g->last_eval[act] = e->h[5]; g->has_eval[act] = 1; }
    g->n++;
    return 1;
}

static void setup_from_history(const int *h, int *s)
{
    int v[12] = { h[0], h[1], h[3], h[6], h[8], h[9], h[10], h[11], h[12], h[13], h[14], h[5] };
    memcpy(s, v, sizeof v);
}

static void replay(Game *g, int n)
{
    Entry e;
    int s[12];
    game_reset(g);
    for (int i = 0; i < n; i++) { setup_from_history(g_ent[i].h, s); apply(g, s, &e); }
}

static int remaining_raw(int p) { return g_lim[p] - 1000 * g_cur.used[p] - g_tim[p]; }

static int timer_state(void)
{
    int p = cur_player(&g_cur);
    if (g_cur.result) return 0;
    if ((g_lim[p] > 0 && remaining_raw(p) <= 0) || (g_mlim[p] > 0 && g_tim[p] > g_mlim[p]))
        return p == 0 ? 7 : 6;
    return 0;
}

/* Result including a flag fall: 0 while the game goes on. */
static int final_result(void) { return g_cur.result ? g_cur.result : timer_state(); }

/* ---------------------------------------------------------------------------------------------
 * Engine operations (callers hold g_mx)
 * ------------------------------------------------------------------------------------------- */
static void ai_stop_and_wait(void)
{
    atomic_store(&g_abort, 1);
    while (g_s.alive) pthread_cond_wait(&g_cv, &g_mx);
}

static atomic_int g_done = 1;   /* no search in progress */

static void e_init(int seed, int handicap, int gw, int gb, int mw, int mb, const char *path)
{
    ai_stop_and_wait();
    g_handicap = handicap;
    g_lim[0] = gw > 0 ? gw : 0; g_lim[1] = gb > 0 ? gb : 0;
    g_mlim[0] = mw > 0 ? mw : 0; g_mlim[1] = mb > 0 ? mb : 0;
    g_tim[0] = g_tim[1] = 0;
    g_T = 0;
    replay(&g_cur, 0);
    g_nlist = 0;
    none_md(g_best);
    atomic_store(&g_done, 1);
    memset(g_tt, 0, sizeof g_tt);
    g_rng = (uint64_t)(uint32_t)seed * 2654435761ULL + 1;
    snprintf(g_path, sizeof g_path, "%s", path ? path : "");
}

static void e_jump(int n)
{
    atomic_store(&g_abort, 1);      /* a running search is for another position now */
    replay(&g_cur, clampi(n, 0, g_T));
    g_tim[0] = g_tim[1] = 0;
}

static int e_play(const int *s)
{
    Entry e;
    if (g_cur.n >= MAXENT || !apply(&g_cur, s, &e)) return 0;
    g_ent[g_cur.n - 1] = e;
    g_T = g_cur.n;
    g_tim[0] = g_tim[1] = 0;
    return 1;
}

static int e_is_legal(const int *s)
{
    Entry e;
    for (int i = 0; i < 16; i++) g_mod[i] = i < 12 ? s[i] : 0;
    g_tmp = g_cur;
    if (g_cur.n >= MAXENT || !apply(&g_tmp, s, &e)) return 0;
    g_mod[2] = e.h[3];
    return 1;
}

static int e_gen_legal(void)
{
    int mv[MAXMOVES];
    const Pos *p = &g_cur.pos;
    g_nlist = stage(&g_cur) == 1 ? legal_moves(p, mv) : 0;
    for (int i = 0; i < g_nlist; i++) {
        int *md = g_list[i], m = mv[i];
        memset(md, 0, 16 * sizeof(int));
        md[0] = MFROM(m); md[1] = MTO(m); md[2] = p->b[md[0]];
        md[3] = MPROMO(m) ? MPROMO(m) : md[2];
        md[4] = captured_code(p, m); md[14] = p->side;
    }
    return g_nlist;
}

static int e_threatened(int sq)
{
    int pl = cur_player(&g_cur), pc = on_board(sq) ? g_cur.pos.b[sq] : EMPTY;
    return pc < 12 && (pc & 1) == pl && attacked(&g_cur.pos, sq, pl ^ 1);
}

static int e_process_threats(void)
{
    int n = 0;
    for (int i = 0; i < 64; i++) n += e_threatened(SQ64[i]);
    return n;
}

static int e_piece_on_board(int i)
{
    if (i < 0 || i >= 120) return ILLEGALPC;
    return on_board(i) ? g_cur.pos.b[i] : EDGE;
}

static int e_prev_piece(int n)
{
    for (int i = (n > g_T ? g_T : n) - 1; i >= 0; i--) if (is_piece_entry(g_ent[i].h)) return i;
    return -1;
}

static int e_next_piece(int n)
{
    for (int i = n < 0 ? 0 : n; i < g_T; i++) if (is_piece_entry(g_ent[i].h)) return i;
    return -1;
}

static int e_num_offers(void)
{
    int c = 0;
    for (int i = 0; i < g_cur.n; i++) c += g_ent[i].h[9] || g_ent[i].h[10] || g_ent[i].h[11];
    return c;
}

static int e_time_remaining(int p)
{
    if (p < 0 || p > 1 || g_lim[p] <= 0) return 0;
    int r = remaining_raw(p);
    return r < 0 ? 0 : r;
}

/* Text of entry i, the position before it being g (SAN, or words for actions). */
static void entry_text(const Game *g, int i, char *out)
{
    const int *h = g_ent[i].h;
    if (g_ent[i].move) san(&g->pos, g_ent[i].move, out);
    else strcpy(out, h[3] == RESIGN ? "resigns" : h[9] ? "offers a draw" : h[10] ? "offers to resign"
                   : h[12] ? "accepts" : h[13] ? "declines" : "");
}

static int e_move_text(char *out)
{
    out[0] = 0;
    if (g_cur.n == 0) return 0;
    replay(&g_tmp, g_cur.n - 1);
    entry_text(&g_tmp, g_cur.n - 1, out);
    return (int)strlen(out);
}

static const char *result_text(int r)
{
    if (r == 2 || r == 6 || r == 9) return "1-0";
    if (r == 3 || r == 7 || r == 8) return "0-1";
    return r >= 10 && r <= 15 ? "1/2-1/2" : "*";
}

static void pgn_tag(FILE *f, const char *name, const char *v)
{
    fprintf(f, "[%s \"", name);
    if (!v || !*v) fputc('?', f);
    for (; v && *v; v++) { if (*v == '"' || *v == '\\') fputc('\\', f); fputc(*v, f); }
    fputs("\"]\n", f);
}

/* tags: Event, Site, Date, Round, White, Black; extras. Returns the file length or -1. */
static int e_export_pgn(const char *const tags[6], const char *extras)
{
    static const char *names[6] = { "Event", "Site", "Date", "Round", "White", "Black" };
    char fn[512], tok[32], buf[16];
    if (!g_path[0]) return -1;
    snprintf(fn, sizeof fn, "%sgame.pgn", g_path);
    FILE *f = fopen(fn, "wb");
    if (!f) return -1;
    replay(&g_tmp, g_T);
    const char *res = result_text(g_tmp.result ? g_tmp.result : g_T == g_cur.n ? timer_state() : 0);
    for (int i = 0; i < 6; i++) pgn_tag(f, names[i], tags[i]);
    pgn_tag(f, "Result", res);
    fputc('\n', f);
    int col = 0, plies = 0;
    game_reset(&g_tmp);
    for (int i = 0; i < g_T; i++) {
        Entry e;
        int s[12];
        if (g_ent[i].move) {
            san(&g_tmp.pos, g_ent[i].move, buf);
            if (g_tmp.pos.side == 0) snprintf(tok, sizeof tok, "%d. %s", plies / 2 + 1, buf);
            else if (plies == 0) snprintf(tok, sizeof tok, "%d... %s", plies / 2 + 1, buf);
            else snprintf(tok, sizeof tok, "%s", buf);
            int len = (int)strlen(tok);
            if (col && col + 1 + len > 79) { fputc('\n', f); col = 0; }
            col += fprintf(f, "%s%s", col ? " " : "", tok);
            plies++;
        }
        setup_from_history(g_ent[i].h, s);
        apply(&g_tmp, s, &e);
    }
    if (col) fputc('\n', f);
    if (extras && *extras) fprintf(f, "{%s}\n", extras);
    fprintf(f, "%s\n", res);
    long len = ftell(f);
    if (fclose(f) != 0 || len < 0) return -1;
    return (int)len;
}

static double exp_approx(double y)   /* e^y without libm */
{
    int k = 0;
    while (y > 0.5 || y < -0.5) { y /= 2; k++; }
    double t = 1, s = 1;
    for (int i = 1; i < 16; i++) { t *= y / i; s += t; }
    while (k--) s *= s;
    return s;
}

static int e_elo(double *mean, int *base, double *kavg, const int *kf)
{
    int r = final_result();
    if (!r) return -1;
    double sw = (r == 2 || r == 6 || r == 9) ? 1 : (r == 3 || r == 7 || r == 8) ? 0 : 0.5;
    double sc[2] = { sw, 1 - sw };
    int b0[2] = { base[0], base[1] };
    for (int p = 0; p < 2; p++) {
        mean[p] = 1 / (1 + exp_approx((b0[1 - p] - b0[p]) / 400.0 * 2.302585092994046));
        kavg[p] = kf[p] * (sc[p] - mean[p]);
        base[p] = b0[p] + (int)(kavg[p] >= 0 ? kavg[p] + 0.5 : kavg[p] - 0.5);
    }
    return base[0];
}

/* ---------------------------------------------------------------------------------------------
 * AI driver: Start (worker thread), a search thread, Continue, Abandon
 * ------------------------------------------------------------------------------------------- */
static uint32_t rnd(void) { return (uint32_t)(splitmix(&g_rng) >> 32); }

static void set_best(const Search *s)  /* holds g_mx */
{
    int sc = s->bests ? s->bests : 1, mv = s->bestm, *md = g_best;
    memset(md, 0, 16 * sizeof(int));
    md[0] = MFROM(mv); md[1] = MTO(mv); md[2] = s->root.b[md[0]];
    md[3] = MPROMO(mv) ? MPROMO(mv) : md[2];
    md[4] = captured_code(&s->root, mv); md[5] = sc; md[14] = s->root.side;
}

static void publish(const Search *s)   /* holds g_mx; nothing changes after an abandon */
{
    if (!atomic_load(&g_abort)) set_best(s);
}

static void *search_thread(void *arg)
{
    Search *s = arg;
    for (int d = 2; d <= s->maxd && !s->stop && now_ms() < s->soft; d++) {
        int ok = root_search(s, d);
        pthread_mutex_lock(&g_mx);
        if (ok) publish(s);
        pthread_mutex_unlock(&g_mx);
        if (s->bests >= MATE - d) break;       /* a forced mate is found */
    }
    pthread_mutex_lock(&g_mx);
    if (!atomic_load(&g_abort) && s->enable && !s->hint && s->can_offer) {   /* the AI's own draw or resign offer */
        int sc = s->bests;
        if (sc <= -600 && (!s->has_prev || s->prev_eval <= -400)) {
            memset(g_best, 0, 16 * sizeof(int));
            g_best[10] = 1; g_best[5] = sc; g_best[14] = s->root.side;
        } else if (s->nentries >= 40 && sc >= -15 && sc <= 15) {
            g_best[11] = 1;
        }
    }
    s->alive = 0;
    atomic_store(&g_done, 1);
    pthread_cond_broadcast(&g_cv);
    pthread_mutex_unlock(&g_mx);
    return NULL;
}

static int ai_start(int difficulty, int style, int type, int enable, int for_hint)
{
    Search *s = &g_s;
    int ok = 0;
    (void)type;                    /* every type value is accepted; it selects nothing here */
    pthread_mutex_lock(&g_startmx);
    pthread_mutex_lock(&g_mx);
    ai_stop_and_wait();
    atomic_store(&g_abort, 0);
    atomic_store(&g_done, 1);
    none_md(g_best);
    const Game *g = &g_cur;
    int side = cur_player(g), d = clampi(difficulty, 1, 60);
    s->stop = 0; s->nodes = 0; s->hard = s->soft = INT64_MAX;
    s->root = g->pos;
    s->np = 0;
    for (int i = g->nkeys - 1 - g->pos.fifty; i < g->nkeys; i++) if (i >= 0) s->path[s->np++] = g->keys[i];
    if (g->result == 0 && g->pending && !for_hint) {
        /* Answer the pending offer (always): accept a resign offer, a draw when behind. */
        int ev = qsearch(s, &g->pos, -INF, INF, 0);
        if (g->pos.side != side) ev = -ev;
        memset(g_best, 0, 16 * sizeof(int));
        g_best[g->pending == 3 || ev <= -50 ? 12 : 13] = 1;
        g_best[5] = ev ? ev : 1; g_best[14] = side;
        ok = 1;
    } else if (g->result == 0 && !g->pending && (s->rn = legal_moves(&g->pos, s->rm)) > 0) {
        int amp = clampi((style >> 16) / 4, 0, 300), budget = 50 + 3 * d * d;
        if (budget > 3000) budget = 3000;
        if (g_mlim[side] > 0) budget = clampi((g_mlim[side] - g_tim[side]) * 3 / 4 - 100, 1, budget);
        if (g_lim[side] > 0) budget = clampi(remaining_raw(side) / 20, 1, budget);
        for (int i = 0; i < s->rn; i++) s->noise[i] = amp ? (int)(rnd() % (uint32_t)(amp + 1)) : 0;
        memset(s->killer, 0, sizeof s->killer);
        memset(s->hist, 0, sizeof s->hist);
        s->maxd = clampi(1 + d / 3, 1, 30);
        s->enable = enable == 1; s->hint = for_hint != 0;
        s->nentries = g->n;
        s->prev_eval = g->last_eval[side]; s->has_prev = g->has_eval[side];
        s->can_offer = 1;
        for (int i = g->n - 20 < 0 ? 0 : g->n - 20; i < g->n; i++) {
            const int *h = g_ent[i].h;
            if (h[14] == side && (h[9] || h[10] || h[11])) s->can_offer = 0;
        }
        s->bestm = s->rm[0]; s->bests = 0;
        root_search(s, 1);              /* a legal best move exists from now on */
        set_best(s);
        int64_t t0 = now_ms();
        s->hard = t0 + budget; s->soft = t0 + budget * 45 / 100;
        pthread_t th;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        s->alive = 1;
        atomic_store(&g_done, 0);
        if (pthread_create(&th, &at, search_thread, s) != 0) { s->alive = 0; atomic_store(&g_done, 1); }
        pthread_attr_destroy(&at);
        ok = 1;
    }
    pthread_mutex_unlock(&g_mx);
    pthread_mutex_unlock(&g_startmx);
    return ok;
}

static int ai_continue(void)
{
    if (atomic_load(&g_abort) || atomic_load(&g_done)) return 1;
    pthread_mutex_lock(&g_mx);
    if (!atomic_load(&g_done)) {        /* let the search thread work for one slice */
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += 15 * 1000000;
        if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&g_cv, &g_mx, &ts);
    }
    int r = atomic_load(&g_done) || atomic_load(&g_abort);
    pthread_mutex_unlock(&g_mx);
    return r;
}

static int ai_abandon(void)
{
    int running = !atomic_load(&g_done);
    atomic_store(&g_abort, 1);
    return running;
}

static void e_play_ai(void)             /* holds g_mx */
{
    const int *m = g_best;
    if (m[0] == -1 || m[1] == -1) return;
    int secs = (g_tim[cur_player(&g_cur)] + 999) / 1000;
    int s[12] = { m[0], m[1], m[3], secs < 1 ? 1 : secs, m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[5] };
    e_play(s);
}

static void boot(void)
{
    tables_init();
    e_init(0, 0, 0, 0, 0, 0, "");
    for (int i = 0; i < 16; i++) g_mod[i] = -1;
}

/* ---------------------------------------------------------------------------------------------
 * JNI wrappers (instance methods of uk.co.zalnovik.chess.ChessGridView; thiz is unused)
 * ------------------------------------------------------------------------------------------- */
#define JF(ret, name) JNIEXPORT ret JNICALL Java_uk_co_zalnovik_chess_ChessGridView_eng_1##name
#define LOCK pthread_mutex_lock(&g_mx)
#define UNLOCK pthread_mutex_unlock(&g_mx)
#define LOCKED_INT(expr) { int r_; LOCK; r_ = (expr); UNLOCK; return r_; }

static pthread_once_t g_once = PTHREAD_ONCE_INIT;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    pthread_once(&g_once, boot);
    return JNI_VERSION_1_6;
}

static jintArray new_arr(JNIEnv *env, const int *v)
{
    jint t[16];
    for (int i = 0; i < 16; i++) t[i] = v[i];
    jintArray a = (*env)->NewIntArray(env, 16);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 16, t);
    return a;
}

static int read_setup(JNIEnv *env, jintArray a, int *s)
{
    jint t[12];
    if (!a || (*env)->GetArrayLength(env, a) < 12) return 0;
    (*env)->GetIntArrayRegion(env, a, 0, 12, t);
    for (int i = 0; i < 12; i++) s[i] = t[i];
    return 1;
}

static char *read_str(JNIEnv *env, jbyteArray a, int max)   /* NUL-terminated copy, malloc'd */
{
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (max && n > max) n = max;
    char *s = malloc((size_t)n + 1);
    if (!s) return NULL;
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

JF(jint, testGameState)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(g_cur.result) }
JF(jint, testTimerState)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(timer_state()) }
JF(jint, getGameStage)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(stage(&g_cur)) }
JF(jboolean, getInCheck)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(in_check(&g_cur.pos)) }
JF(jint, getCurrentPlayer)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(cur_player(&g_cur)) }
JF(jint, getTotalMovesInHistory)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(g_T) }
JF(jint, getCurrentMoveInHistory)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(g_cur.n) }
JF(jint, getNextPieceMoveInHistory)(JNIEnv *env, jobject o, jint n) { (void)env; (void)o; LOCKED_INT(e_next_piece(n)) }
JF(jint, getPreviousPieceMoveInHistory)(JNIEnv *env, jobject o, jint n) { (void)env; (void)o; LOCKED_INT(e_prev_piece(n)) }
JF(jint, numDrawResignOffers)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(e_num_offers()) }
JF(jint, getPiecesCaptured)(JNIEnv *env, jobject o, jint pc) { (void)env; (void)o; LOCKED_INT(pc >= 0 && pc < 12 ? g_cur.cap[pc] : 0) }
JF(jint, processThreatenedPieces)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(e_process_threats()) }
JF(jint, getThreatenedPiece)(JNIEnv *env, jobject o, jint sq) { (void)env; (void)o; LOCKED_INT(e_threatened(sq)) }
JF(jint, getPieceOnBoard)(JNIEnv *env, jobject o, jint i) { (void)env; (void)o; LOCKED_INT(e_piece_on_board(i)) }
JF(jint, generateLegalMoves)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCKED_INT(e_gen_legal()) }
JF(jint, getTimeRemaining)(JNIEnv *env, jobject o, jint p) { (void)env; (void)o; LOCKED_INT(e_time_remaining(p)) }
JF(jint, getTimerMode)(JNIEnv *env, jobject o, jint p)
{
    (void)env; (void)o;
    LOCKED_INT(p < 0 || p > 1 ? 0 : (g_lim[p] > 0) | (g_mlim[p] > 0) << 1)
}
JF(jint, setTimeIntoMove)(JNIEnv *env, jobject o, jint p, jint ms)
{
    (void)env; (void)o;
    LOCK; if (p == 0 || p == 1) g_tim[p] = ms; UNLOCK;
    return 0;
}
JF(void, jumpToGivenMove)(JNIEnv *env, jobject o, jint n) { (void)env; (void)o; LOCK; e_jump(n); UNLOCK; }
JF(void, rewindSingleMove)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCK; if (g_cur.n > 0) e_jump(g_cur.n - 1); UNLOCK; }
JF(void, playAIMove)(JNIEnv *env, jobject o) { (void)env; (void)o; LOCK; e_play_ai(); UNLOCK; }
JF(void, setEvaluationFromMoveScore)(JNIEnv *env, jobject o, jint player, jint score)
{
    (void)env; (void)o;
    LOCK;
    if (player == 0 || player == 1) { g_cur.last_eval[player] = score; g_cur.has_eval[player] = 1; }
    UNLOCK;
}

JF(jboolean, initNewGame)(JNIEnv *env, jobject o, jint seed, jint handicap, jint gw, jint gb,
                          jint mw, jint mb, jbyteArray path)
{
    (void)o;
    char *p = read_str(env, path, 400);
    LOCK; e_init(seed, handicap, gw, gb, mw, mb, p); UNLOCK;
    free(p);
    return JNI_TRUE;
}

JF(jboolean, playUserMove)(JNIEnv *env, jobject o, jintArray a)
{
    int s[12];
    (void)o;
    if (!read_setup(env, a, s)) return JNI_FALSE;
    LOCKED_INT(e_play(s))
}

JF(jboolean, isMoveLegal)(JNIEnv *env, jobject o, jintArray a)
{
    int s[12];
    (void)o;
    if (!read_setup(env, a, s)) return JNI_FALSE;
    LOCKED_INT(e_is_legal(s))
}

JF(jintArray, getIsMoveLegalModifiedMove)(JNIEnv *env, jobject o)
{
    int v[16];
    (void)o;
    LOCK; memcpy(v, g_mod, sizeof v); UNLOCK;
    return new_arr(env, v);
}

JF(jintArray, getMoveData)(JNIEnv *env, jobject o, jint i)
{
    int v[16];
    (void)o;
    LOCK;
    if (i == -1) memcpy(v, g_best, sizeof v);
    else if (i >= 0 && i < g_nlist) memcpy(v, g_list[i], sizeof v);
    else none_md(v);
    UNLOCK;
    return new_arr(env, v);
}

JF(jintArray, getMoveFromHistory)(JNIEnv *env, jobject o, jint n)
{
    int v[16];
    (void)o;
    LOCK;
    if (n >= 0 && n < g_T) memcpy(v, g_ent[n].h, sizeof v); else none_md(v);
    UNLOCK;
    return new_arr(env, v);
}

JF(jbyteArray, getCurrentMoveText)(JNIEnv *env, jobject o)
{
    char t[32];
    (void)o;
    LOCK; int n = e_move_text(t); UNLOCK;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)t);
    return a;
}

JF(jint, exportPGN)(JNIEnv *env, jobject o, jbyteArray ev, jbyteArray site, jbyteArray date,
                    jbyteArray round, jbyteArray white, jbyteArray black, jbyteArray extras)
{
    (void)o;
    jbyteArray in[7] = { ev, site, date, round, white, black, extras };
    char *s[7];
    int r = -1, ok = 1;
    for (int i = 0; i < 7; i++) ok &= (s[i] = read_str(env, in[i], 0)) != NULL;
    if (ok) { LOCK; r = e_export_pgn((const char *const *)s, s[6]); UNLOCK; }
    for (int i = 0; i < 7; i++) free(s[i]);
    return r;
}

JF(jint, getELO)(JNIEnv *env, jobject o, jdoubleArray mean, jintArray base, jdoubleArray kavg, jintArray kf)
{
    jdouble m[2], k[2];
    jint b[2], f[2];
    (void)o;
    if (!mean || !base || !kavg || !kf || (*env)->GetArrayLength(env, mean) < 2 ||
        (*env)->GetArrayLength(env, base) < 2 || (*env)->GetArrayLength(env, kavg) < 2 ||
        (*env)->GetArrayLength(env, kf) < 2) return -1;
    (*env)->GetIntArrayRegion(env, base, 0, 2, b);
    (*env)->GetIntArrayRegion(env, kf, 0, 2, f);
    double md[2], kd[2];
    int bi[2] = { b[0], b[1] }, fi[2] = { f[0], f[1] };
    LOCK; int r = e_elo(md, bi, kd, fi); UNLOCK;
    if (r == -1) return -1;
    for (int i = 0; i < 2; i++) { m[i] = md[i]; k[i] = kd[i]; b[i] = bi[i]; }
    (*env)->SetDoubleArrayRegion(env, mean, 0, 2, m);
    (*env)->SetDoubleArrayRegion(env, kavg, 0, 2, k);
    (*env)->SetIntArrayRegion(env, base, 0, 2, b);
    return r;
}

JF(jboolean, generateAIMove_1Start)(JNIEnv *env, jobject o, jint difficulty, jint style, jint type,
                                    jint enable, jint for_hint)
{
    (void)env; (void)o;
    return ai_start(difficulty, style, type, enable, for_hint) ? JNI_TRUE : JNI_FALSE;
}
JF(jboolean, generateAIMove_1Continue)(JNIEnv *env, jobject o) { (void)env; (void)o; return ai_continue() ? JNI_TRUE : JNI_FALSE; }
JF(jboolean, generateAIMove_1Abandon)(JNIEnv *env, jobject o) { (void)env; (void)o; return ai_abandon() ? JNI_TRUE : JNI_FALSE; }
