/* Solana transactions: the unlocked session, building transfers, decoding and previewing
 * legacy and v0 messages (fail-closed), and signing. Transactions are standard base64 of the
 * wire form: compact-u16 signature count, 64-byte signatures, then the message. */
#include "core.h"
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOCKED "The wallet is locked."
#define NOT_SIGNER "This wallet is not a signer of this transaction."
#define COMPUTE_BUDGET "ComputeBudget111111111111111111111111111111"
#define MEMO_PROGRAM "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr"
#define ALT_PROGRAM "AddressLookupTab1e1111111111111111111111111"

struct Session { pthread_mutex_t mu; atomic_long refs; int locked; uint8_t sk[64]; char addr[B58_MAX]; double max; };

Session *session_new(const uint8_t sk[64], const char *addr, double max) {
    Session *s = sodium_malloc(sizeof *s); /* guarded and locked in RAM; sodium_free wipes it */
    if (!s) abort();
    pthread_mutex_init(&s->mu, NULL);
    atomic_init(&s->refs, 1);
    s->locked = 0, s->max = max;
    memcpy(s->sk, sk, 64);
    strcpy(s->addr, addr);
    return s;
}
void session_retain(Session *s) { atomic_fetch_add(&s->refs, 1); }
void session_release(Session *s) {
    if (atomic_fetch_sub(&s->refs, 1) == 1) pthread_mutex_destroy(&s->mu), sodium_free(s);
}
void session_lock(Session *s) {
    pthread_mutex_lock(&s->mu);
    sodium_memzero(s->sk, sizeof s->sk);
    s->locked = 1;
    pthread_mutex_unlock(&s->mu);
}
int session_is_locked(Session *s) {
    pthread_mutex_lock(&s->mu);
    int r = s->locked;
    pthread_mutex_unlock(&s->mu);
    return r;
}
const char *session_address(Session *s) { return s->addr; }
double session_max(Session *s) { return s->max; }

static void cu16_put(Buf *b, unsigned v) {
    while (v >= 0x80) buf_u8(b, (v & 0x7f) | 0x80), v >>= 7;
    buf_u8(b, v);
}
static uint64_t le(const uint8_t *p, int n) { uint64_t v = 0; while (n--) v = v << 8 | p[n]; return v; }

/* ---- building: legacy messages paid and signed by the session's key ---- */
typedef struct { const uint8_t *key; int flags; } Meta; /* flags: 1 signer, 2 writable */
typedef struct { const uint8_t *prog; Meta acc[6]; int na; uint8_t data[18]; int dl; } Ins;

static int meta_add(Meta *m, int *n, const uint8_t *key, int flags) {
    for (int i = 0; i < *n; i++)
        if (!memcmp(m[i].key, key, 32)) return m[i].flags |= flags, i;
    m[*n] = (Meta){key, flags};
    return (*n)++;
}
/* Keys in order signer+writable, signer, writable, readonly (payer first, programs last within
 * their group), then the message with zeroed signature slots, as base64. */
static void compile(const uint8_t payer[32], Ins *ins, int ni, const uint8_t bh[32], Buf *o) {
    Meta m[32], ord[32];
    int n = 0, no = 0, nsig = 0, ros = 0, rou = 0;
    meta_add(m, &n, payer, 3);
    for (int i = 0; i < ni; i++)
        for (int k = 0; k < ins[i].na; k++) meta_add(m, &n, ins[i].acc[k].key, ins[i].acc[k].flags);
    for (int i = 0; i < ni; i++) meta_add(m, &n, ins[i].prog, 0);
    static const int rank[4] = {3, 1, 2, 0};
    for (int r = 0; r < 4; r++)
        for (int i = 0; i < n; i++)
            if (m[i].flags == rank[r]) ord[no++] = m[i];
    for (int i = 0; i < n; i++) nsig += ord[i].flags & 1, ros += ord[i].flags == 1, rou += ord[i].flags == 0;
    Buf b = {0};
    cu16_put(&b, nsig);
    for (int i = 0; i < 64 * nsig; i++) buf_u8(&b, 0);
    buf_u8(&b, nsig), buf_u8(&b, ros), buf_u8(&b, rou);
    cu16_put(&b, n);
    for (int i = 0; i < n; i++) buf_put(&b, ord[i].key, 32);
    buf_put(&b, bh, 32);
    cu16_put(&b, ni);
    for (int i = 0; i < ni; i++) {
        int tmp = n;
        buf_u8(&b, meta_add(ord, &tmp, ins[i].prog, 0));
        cu16_put(&b, ins[i].na);
        for (int k = 0; k < ins[i].na; k++) buf_u8(&b, meta_add(ord, &tmp, ins[i].acc[k].key, 0));
        cu16_put(&b, ins[i].dl);
        buf_put(&b, ins[i].data, ins[i].dl);
    }
    char *s = b64enc(b.p, b.n);
    buf_put(o, s, strlen(s));
    free(s), buf_free(&b);
}

Err build_sol_transfer(Session *s, const char *to, uint64_t lamports, const char *bh, Buf *o) {
    uint8_t payer[32], dest[32], hash[32], sys[32];
    char a[32], b[32];
    if (session_is_locked(s)) return LOCKED;
    if (!lamports) return "The amount must be more than zero.";
    if (lamports > s->max * 1e9) return fmt_sol(lamports, a), fmt_sol(s->max * 1e9, b), errf("%s SOL is above the %s SOL per-transaction limit.", a, b);
    if (b58dec(to, dest, 32)) return "The recipient is not a valid Solana address.";
    if (b58dec(bh, hash, 32)) return "invalid recent blockhash";
    b58dec(s->addr, payer, 32), b58dec(SYSTEM_PROGRAM, sys, 32);
    Ins ins = {sys, {{payer, 3}, {dest, 2}}, 2, {2}, 12};
    for (int i = 0; i < 8; i++) ins.data[4 + i] = lamports >> 8 * i;
    compile(payer, &ins, 1, hash, o);
    return NULL;
}

Err build_token_transfer(Session *s, const char *src, const char *mint, const char *owner, const char *prog,
                         unsigned decimals, uint64_t amount, const char *bh, int create_ata, Buf *o) {
    uint8_t payer[32], srck[32], mintk[32], ownerk[32], progk[32], dest[32], hash[32], sys[32], atap[32];
    if (session_is_locked(s)) return LOCKED;
    if (strcmp(prog, TOKEN_PROGRAM) && strcmp(prog, TOKEN_2022)) return errf("unsupported token program %s", prog);
    if (!amount) return "The amount must be more than zero.";
    if (decimals > 255) return "invalid token decimals";
    if (b58dec(src, srck, 32)) return "invalid source token account";
    if (b58dec(bh, hash, 32)) return "invalid recent blockhash";
    Err e = ata_address(owner, mint, prog, dest);
    if (e) return e;
    b58dec(s->addr, payer, 32), b58dec(mint, mintk, 32), b58dec(owner, ownerk, 32), b58dec(prog, progk, 32);
    b58dec(SYSTEM_PROGRAM, sys, 32), b58dec(ATA_PROGRAM, atap, 32);
    Ins ins[2] = {{atap, {{payer, 3}, {dest, 2}, {ownerk, 0}, {mintk, 0}, {sys, 0}, {progk, 0}}, 6, {1}, 1},
                  {progk, {{srck, 2}, {mintk, 0}, {dest, 2}, {payer, 1}}, 4, {12}, 10}};
    for (int i = 0; i < 8; i++) ins[1].data[1 + i] = amount >> 8 * i;
    ins[1].data[9] = decimals;
    compile(payer, ins + !create_ata, 1 + !!create_ata, hash, o);
    return NULL;
}

/* ---- decoding ---- */
typedef struct { int prog, na, dl; const uint8_t *acc, *data; } Ix;
typedef struct { const uint8_t *table, *w, *r; int nw, nr; } Lut;
typedef struct {
    uint8_t *raw; /* owned decoded bytes, or NULL */
    size_t len, msglen;
    int nsig, v0, nk, ni, nl, nload;
    uint8_t h[3];
    const uint8_t *sigs, *msg, *keys, *bh;
    Ix *ix;
    Lut *lut;
} Tx;
typedef struct { const uint8_t *p; size_t n, i; int bad; } Rd;

static const uint8_t *rd(Rd *r, size_t k) {
    if (r->bad || k > r->n - r->i) { r->bad = 1; return NULL; }
    r->i += k;
    return r->p + r->i - k;
}
static int rd_u8(Rd *r) { const uint8_t *c = rd(r, 1); return c ? *c : 0; }
static int rd_cu16(Rd *r) {
    for (int v = 0, k = 0; k < 3 && !r->bad; k++) {
        int c = rd_u8(r);
        v |= (c & 0x7f) << 7 * k;
        if (!(c & 0x80)) return v;
    }
    r->bad = 1;
    return 0;
}
static void tx_free(Tx *t) { free(t->ix), free(t->lut), free(t->raw); }

/* 0 when m is a well-formed legacy or v0 message (Solana's sanitize rules, indexes in range). */
static int parse_msg(Tx *t, const uint8_t *m, size_t n) {
    Rd r = {m, n, 0, 0};
    t->msg = m, t->msglen = n;
    if (n && m[0] & 0x80) {
        if (m[0] != 0x80) return -1; /* only v0 exists */
        t->v0 = 1, r.i = 1;
    }
    for (int i = 0; i < 3; i++) t->h[i] = rd_u8(&r);
    t->nk = rd_cu16(&r);
    t->keys = rd(&r, 32 * (size_t)t->nk), t->bh = rd(&r, 32);
    t->ni = rd_cu16(&r);
    if (r.bad || (size_t)t->ni > n) return -1;
    t->ix = calloc(t->ni + 1, sizeof(Ix));
    for (int i = 0; i < t->ni && !r.bad; i++) {
        Ix *x = &t->ix[i];
        x->prog = rd_u8(&r), x->na = rd_cu16(&r), x->acc = rd(&r, x->na), x->dl = rd_cu16(&r), x->data = rd(&r, x->dl);
    }
    t->nl = t->v0 ? rd_cu16(&r) : 0;
    if (r.bad || (size_t)t->nl > n) return -1;
    t->lut = calloc(t->nl + 1, sizeof(Lut));
    t->nload = t->nk;
    for (int i = 0; i < t->nl && !r.bad; i++) {
        Lut *l = &t->lut[i];
        l->table = rd(&r, 32), l->nw = rd_cu16(&r), l->w = rd(&r, l->nw), l->nr = rd_cu16(&r), l->r = rd(&r, l->nr);
        t->nload += l->nw + l->nr;
    }
    if (r.bad || r.i != n || !t->h[0] || t->h[1] >= t->h[0] || t->h[0] + t->h[2] > t->nk || t->nload > 256) return -1;
    for (int i = 0; i < t->ni; i++) {
        if (!t->ix[i].prog || t->ix[i].prog >= t->nk) return -1; /* programs are static keys, never the payer */
        for (int k = 0; k < t->ix[i].na; k++)
            if (t->ix[i].acc[k] >= t->nload) return -1;
    }
    return 0;
}
static int parse_tx(Tx *t, const uint8_t *b, size_t n) {
    Rd r = {b, n, 0, 0};
    t->nsig = rd_cu16(&r);
    t->sigs = rd(&r, 64 * (size_t)t->nsig);
    return r.bad || parse_msg(t, b + r.i, n - r.i) || t->nsig != t->h[0] ? -1 : 0;
}
static int decode_tx(Tx *t, const char *b64) { return b64dec(b64, &t->raw, &t->len) || parse_tx(t, t->raw, t->len); }

/* Loaded accounts: static keys, then every table's writable, then every table's readonly
 * addresses. Tables not supplied (or not valid lookup-table accounts) give placeholders. */
static void resolve(Tx *t, Alt *alts, int nalts, char (*name)[B58_MAX], Seq *findings) {
    uint8_t **data = calloc(t->nl + 1, sizeof *data);
    size_t *count = calloc(t->nl + 1, sizeof *count), dn;
    for (int i = 0; i < t->nk; i++) b58enc(t->keys + 32 * i, 32, name[i]);
    for (int i = 0; i < t->nl; i++) {
        char table[B58_MAX];
        b58enc(t->lut[i].table, 32, table);
        for (int k = 0; k < nalts && !data[i]; k++)
            if (!strcmp(alts[k].pubkey, table) && !strcmp(alts[k].owner, ALT_PROGRAM) && !b64dec(alts[k].data_b64, &data[i], &dn)) {
                int ok = dn >= 56 && (dn - 56) % 32 == 0 && le(data[i], 4) == 1;
                count[i] = ok ? (dn - 56) / 32 : 0;
                for (int j = 0; ok && j < t->lut[i].nw + t->lut[i].nr; j++)
                    ok = (j < t->lut[i].nw ? t->lut[i].w[j] : t->lut[i].r[j - t->lut[i].nw]) < count[i];
                if (!ok) free(data[i]), data[i] = NULL;
            }
        if (!data[i]) {
            char f[200];
            snprintf(f, sizeof f, "Address table %s was not supplied; its accounts show as lookup placeholders.", table);
            seq_str(findings, f);
        }
    }
    int at = t->nk;
    for (int pass = 0; pass < 2; pass++)
        for (int i = 0; i < t->nl; i++) {
            char table[B58_MAX];
            b58enc(t->lut[i].table, 32, table);
            for (int j = 0; j < (pass ? t->lut[i].nr : t->lut[i].nw); j++, at++) {
                int idx = (pass ? t->lut[i].r : t->lut[i].w)[j];
                if (data[i]) b58enc(data[i] + 56 + 32 * idx, 32, name[at]);
                else snprintf(name[at], B58_MAX, "lookup %.44s#%d", table, idx);
            }
        }
    for (int i = 0; i < t->nl; i++) free(data[i]);
    free(data), free(count);
}

static int writable(Tx *t, int i) {
    if (i >= t->nk) {
        for (int l = 0, at = t->nk; l < t->nl; at += t->lut[l++].nw)
            if (i < at + t->lut[l].nw) return 1;
        return 0;
    }
    return i < t->h[0] ? i < t->h[0] - t->h[1] : i < t->nk - t->h[2];
}

static const char *program_name(const char *id) {
    static const char *names[][2] = {
        {"JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4", "Jupiter swap"},
        {"whirLbMiicVdio4qvUfM5KAg6Ct8VwpYzGff3uctyCc", "Orca Whirlpool"},
        {"675kPX9MHTjS2zt1qfr1NYHuzeLXfQM9H24wFSUt1Mp8", "Raydium AMM"},
        {"CAMMCzo5YL8w4VFF8KVHrK22GGUsp5VTaW7grrKgrWqK", "Raydium CLMM"},
        {"CPMMoo8L3F4NbTegBCKVNunggL7H1ZpdTHKxQB5qKP1C", "Raydium CPMM"},
        {"LBUZKhRxPF3XUpBCjp4YzTKgLccjZhTSDM9YuVaPwxo", "Meteora DLMM"},
        {"Eo7WjKq67rjJQSZxS6z3YkapzY3eMj6Xy8X5EQVn5UaB", "Meteora pools"},
        {"9W959DqEETiGZocYWCQPaJ6sBmUzgfxXfqGeTEdp3aQP", "Orca swap"},
    };
    for (size_t i = 0; i < sizeof names / sizeof *names; i++)
        if (!strcmp(id, names[i][0])) return names[i][1];
    return NULL;
}

/* UTF-8 without control characters other than tab and line breaks. */
static int readable(const uint8_t *s, size_t n) {
    for (size_t i = 0; i < n;) {
        uint8_t c = s[i];
        int len = c < 0x80 ? 1 : c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc2 ? 2 : 0;
        if (!len || c > 0xf4 || i + len > n) return 0;
        uint32_t cp = c & (len == 1 ? 0x7f : 0x3f >> (len - 1));
        for (int k = 1; k < len; k++) {
            if ((s[i + k] & 0xc0) != 0x80) return 0;
            cp = cp << 6 | (s[i + k] & 0x3f);
        }
        if ((cp < 0x20 && cp != '\t' && cp != '\n' && cp != '\r') || cp == 0x7f || (len == 3 && cp < 0x800) ||
            (len == 4 && (cp < 0x10000 || cp > 0x10ffff)) || (cp >= 0xd800 && cp <= 0xdfff))
            return 0;
        i += len;
    }
    return 1;
}

/* ---- previews ---- */
typedef struct { int can; char reason[300]; } Verdict;

static void preview(const char *b64, const char *user, double max, Alt *alts, int nalts, int from_dapp, Buf *o, Verdict *v) {
    static const char *sys_ix[] = {"create account", "assign", "transfer", "create account with seed", "advance nonce",
                                   "withdraw from nonce", "initialize nonce", "authorize nonce", "allocate",
                                   "allocate with seed", "assign with seed", "transfer with seed", "upgrade nonce"};
    static const char *token_ix[] = {"initialize mint", "initialize account", "initialize multisig", "transfer", "approve",
                                     "revoke", "set authority", "mint to", "burn", "close account", "freeze account",
                                     "thaw account", "transfer checked", "approve checked", "mint to checked",
                                     "burn checked", "initialize account 2", "sync native", "initialize account 3"};
    Tx t = {0};
    Seq progs = {0}, ixs = {0}, findings = {0}, lines = {0};
    Buf sols = {0};
    uint32_t nsols = 0;
    uint64_t prio = 0, out = 0, price = 0, limit = 0;
    int decoded = !decode_tx(&t, b64), has_limit = 0, non_budget = 0, signs = 0;
    char (*name)[B58_MAX] = calloc(decoded ? t.nload + 1 : 1, B58_MAX), bh[B58_MAX] = "", line[400];
    const char *danger = NULL;
    int seen[256] = {0};
    v->can = 0;
    snprintf(v->reason, sizeof v->reason, "Could not decode this transaction. It will not be signed.");
    if (decoded) {
        resolve(&t, alts, nalts, name, &findings);
        b58enc(t.bh, 32, bh);
    }
    for (int i = 0; decoded && i < t.ni; i++) {
        Ix *x = &t.ix[i];
        const char *prog = name[x->prog], *d = (const char *)x->data, *pn;
        const char *A[4];
        uint32_t tag = x->dl ? x->data[0] : 255;
        for (int k = 0; k < 4; k++) A[k] = k < x->na ? name[x->acc[k]] : "?";
        if (!seen[x->prog]++) seq_str(&progs, prog);
        non_budget += strcmp(prog, COMPUTE_BUDGET) != 0;
        if (!strcmp(prog, SYSTEM_PROGRAM)) {
            uint64_t lam = 0;
            const char *to = NULL;
            tag = x->dl >= 4 ? le(x->data, 4) : 255;
            if ((tag == 0 || tag == 2 || tag == 11) && x->dl >= 12) lam = le(x->data + 4, 8), to = A[tag == 11 ? 2 : 1];
            if (tag == 3 && x->dl >= 52 && le(x->data + 36, 8) <= (uint64_t)x->dl - 52) lam = le(x->data + 44 + le(x->data + 36, 8), 8), to = A[1];
            if ((tag == 1 || tag == 10) && !strcmp(A[0], user)) danger = "This transaction assigns your account to another program, which would take control of it.";
            snprintf(line, sizeof line, "System: %s", tag < 13 ? sys_ix[tag] : "unknown instruction");
            if (to) {
                char sol[32];
                fmt_sol(lam, sol);
                snprintf(line, sizeof line, "System: %s: %s SOL from %s to %s", sys_ix[tag], sol, A[0], to);
                buf_str(&sols, A[0]), buf_str(&sols, to), buf_be64(&sols, lam), buf_str(&sols, sol), nsols++;
                if (!strcmp(A[0], user)) out = out + lam < out ? UINT64_MAX : out + lam;
            }
        } else if (!strcmp(prog, COMPUTE_BUDGET)) {
            if (tag == 2 && x->dl >= 5) limit = le(x->data + 1, 4), has_limit = 1;
            if (tag == 3 && x->dl >= 9) price = le(x->data + 1, 8);
            if (tag == 2 || tag == 3)
                snprintf(line, sizeof line, "Compute budget: %s %llu", tag == 2 ? "limit (units)" : "price (micro-lamports per unit)",
                         (unsigned long long)(tag == 2 ? limit : price));
            else snprintf(line, sizeof line, "Compute budget instruction");
        } else if (!strcmp(prog, TOKEN_PROGRAM) || !strcmp(prog, TOKEN_2022)) {
            const char *kind = prog[5] == 'z' ? "Token-2022" : "Token";
            if (tag == 3 && x->dl >= 9)
                snprintf(line, sizeof line, "%s: transfer %llu base units from %s to %s", kind, (unsigned long long)le(x->data + 1, 8), A[0], A[1]);
            else if (tag == 12 && x->dl >= 10)
                snprintf(line, sizeof line, "%s: transfer checked %llu base units (%d decimals) of %s from %s to %s", kind,
                         (unsigned long long)le(x->data + 1, 8), x->data[9], A[1], A[0], A[2]);
            else snprintf(line, sizeof line, "%s: %s", kind, tag < 19 ? token_ix[tag] : "other instruction");
            if (from_dapp && ((tag == 6 && !strcmp(A[1], user)) || (tag == 4 && !strcmp(A[2], user)) || (tag == 13 && !strcmp(A[3], user))))
                danger = "This transaction hands authority over your token account to someone else.";
        } else if (!strcmp(prog, ATA_PROGRAM)) {
            snprintf(line, sizeof line, "Associated token account: %s %s", tag == 255 || tag == 0 ? "create" : tag == 1 ? "create if missing" : "recover nested", A[1]);
        } else if (!strcmp(prog, MEMO_PROGRAM)) {
            if (readable(x->data, x->dl)) snprintf(line, sizeof line, "Memo: \"%.*s\"", x->dl > 200 ? 200 : x->dl, d);
            else snprintf(line, sizeof line, "Memo: %d bytes", x->dl);
        } else if ((pn = program_name(prog))) {
            snprintf(line, sizeof line, "%s (%d accounts)", pn, x->na);
        } else {
            if (seen[x->prog] == 1) snprintf(line, sizeof line, "Unknown program %s", prog), seq_str(&findings, line);
            snprintf(line, sizeof line, "Unknown program %s (%d accounts, %d bytes)", prog, x->na, x->dl);
        }
        seq_str(&ixs, line);
    }
    if (decoded) {
        if (!has_limit) limit = 200000ull * non_budget;
        if (limit > 1400000) limit = 1400000;
        prio = (uint64_t)(((unsigned __int128)price * limit + 999999) / 1000000);
        for (int i = 0; i < t.nload; i++) {
            int s = i < t.h[0], w = writable(&t, i);
            signs |= s && !strcmp(name[i], user);
            snprintf(line, sizeof line, "#%d %s %s", i, name[i], s && w ? "signer/writable" : s ? "signer" : w ? "writable" : "readonly");
            seq_str(&lines, line);
        }
        char a[32], b[32];
        fmt_sol(out, a), fmt_sol(max * 1e9, b);
        v->can = 0;
        if (!signs) snprintf(v->reason, sizeof v->reason, NOT_SIGNER);
        else if (out > max * 1e9) snprintf(v->reason, sizeof v->reason, "This sends %s SOL from your wallet, above the %s SOL per-transaction limit.", a, b);
        else if (danger) snprintf(v->reason, sizeof v->reason, "%s", danger);
        else v->can = 1, v->reason[0] = 0;
        if (!v->can && signs) snprintf(line, sizeof line, "Signing blocked: %s", v->reason), seq_str(&findings, line);
    }
    buf_u8(o, v->can), buf_u8(o, !v->can), buf_u8(o, decoded);
    buf_str(o, v->reason), buf_str(o, decoded ? name[0] : ""), buf_str(o, bh), buf_str(o, !decoded ? "" : t.v0 ? "v0" : "legacy");
    seq_out(o, &progs), seq_out(o, &ixs);
    buf_be32(o, nsols), buf_put(o, sols.p, sols.n), buf_free(&sols);
    buf_be64(o, prio), buf_be64(o, decoded ? 5000ull * t.h[0] : 0);
    seq_out(o, &findings), seq_out(o, &lines);
    buf_be32(o, decoded ? t.nload - t.nk : 0);
    free(name);
    tx_free(&t);
}

void preview_transaction(const char *tx_b64, const char *user, double max, Alt *alts, int nalts, int from_dapp, Buf *o) {
    Verdict v;
    preview(tx_b64, user, max, alts, nalts, from_dapp, o, &v);
}

/* Why a message must not be signed, or NULL. */
static const char *message_block(const uint8_t *m, size_t n, int bad_b64) {
    Tx t = {0}, u = {0};
    int tx = n && (!parse_tx(&t, m, n) || !parse_msg(&u, m, n));
    tx_free(&t), tx_free(&u);
    return bad_b64 ? "This message is not valid base64." : !n ? "The message is empty." : n > 65536 ? "The message is too large to sign."
         : tx ? "Looks like a transaction, not a message. Signing it could move funds." : NULL;
}

void preview_sign_message(const char *msg_b64, Buf *o) {
    uint8_t *m = NULL;
    size_t n = 0;
    int bad = b64dec(msg_b64, &m, &n), text = bad || readable(m, n);
    const char *block = message_block(m, n, bad);
    buf_u8(o, block != NULL), buf_str(o, block ? block : "");
    buf_be32(o, text ? n : 2 * n);
    if (text) buf_put(o, m, n);
    else for (size_t i = 0; i < n; i++) buf_printf(o, "%02x", m[i]);
    buf_u8(o, !text), buf_str(o, text ? "" : "This message is not readable text. Only sign it if you trust the site.");
    free(m);
}

Err lookup_tables(const char *tx_b64, Buf *o) {
    Tx t = {0};
    Seq s = {0};
    if (decode_tx(&t, tx_b64)) { tx_free(&t); return "Could not decode this transaction."; }
    for (int i = 0; i < t.nl; i++) {
        char table[B58_MAX];
        b58enc(t.lut[i].table, 32, table);
        seq_str(&s, table);
    }
    seq_out(o, &s);
    tx_free(&t);
    return NULL;
}

/* ---- signing: under the session's mutex, so lock() cannot wipe the key mid-signature ---- */
static Err sign_checks(Session *s, const char *genesis, const char *cluster) {
    const char *got = classify_genesis(genesis);
    if (s->locked) return LOCKED;
    if (strcmp(got, cluster)) return errf("This RPC is on %s, but the wallet expects %s. Nothing was signed.", got, cluster);
    return NULL;
}

Err sign_message(Session *s, const char *msg_b64, const char *genesis, const char *cluster, Buf *o) {
    uint8_t *m = NULL, sig[64];
    size_t n = 0;
    char out[B58_MAX];
    pthread_mutex_lock(&s->mu);
    Err e = sign_checks(s, genesis, cluster);
    int bad = b64dec(msg_b64, &m, &n);
    if (!e) e = message_block(m, n, bad);
    if (!e) crypto_sign_detached(sig, NULL, m, n, s->sk), b58enc(sig, 64, out), buf_put(o, out, strlen(out));
    pthread_mutex_unlock(&s->mu);
    free(m);
    return e;
}

Err sign_transaction(Session *s, const char *tx_b64, Alt *alts, int nalts, const char *genesis, const char *cluster,
                     int from_dapp, Buf *o) {
    Tx t = {0};
    Verdict v;
    Buf tmp = {0};
    uint8_t pk[32], sig[64];
    pthread_mutex_lock(&s->mu);
    Err e = sign_checks(s, genesis, cluster);
    if (!e) preview(tx_b64, s->addr, s->max, alts, nalts, from_dapp, &tmp, &v), e = v.can ? NULL : errf("%s", v.reason);
    if (!e && decode_tx(&t, tx_b64)) e = "Could not decode this transaction.";
    int i = 0;
    b58dec(s->addr, pk, 32);
    while (!e && i < t.h[0] && memcmp(t.keys + 32 * i, pk, 32)) i++;
    if (!e && i == t.h[0]) e = NOT_SIGNER;
    if (!e) {
        char out[B58_MAX], *b64;
        crypto_sign_detached(sig, NULL, t.msg, t.msglen, s->sk);
        memcpy(t.raw + (t.sigs - t.raw) + 64 * i, sig, 64); /* other signers' slots stay as they are */
        b58enc(sig, 64, out);
        buf_str(o, out), buf_str(o, b64 = b64enc(t.raw, t.len));
        free(b64);
    }
    pthread_mutex_unlock(&s->mu);
    buf_free(&tmp), tx_free(&t);
    return e;
}
