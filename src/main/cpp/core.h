/* libvibe_android_core: the native core behind net.ixleria.core (UniFFI contract 26). */
#ifndef VIBE_CORE_H
#define VIBE_CORE_H
#include <stddef.h>
#include <stdint.h>
#include <sodium.h>

#define API __attribute__((visibility("default")))

typedef const char *Err; /* NULL on success, else the Refused reason */

/* A growable byte string; p is never NULL once something was put (or buf_fix was called). */
typedef struct { uint8_t *p; size_t n, cap; } Buf;
void buf_put(Buf *b, const void *d, size_t n);
void buf_u8(Buf *b, uint8_t v);
void buf_be32(Buf *b, uint32_t v);
void buf_be64(Buf *b, uint64_t v);
void buf_str(Buf *b, const char *s);            /* UniFFI string inside a record: BE i32 length + UTF-8 */
void buf_printf(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void buf_free(Buf *b);                          /* zeroes, then frees */
/* A UniFFI Seq<T>: items are written to b, the count kept aside until seq_out. */
typedef struct { Buf b; uint32_t n; } Seq;
void seq_str(Seq *s, const char *str);
void seq_out(Buf *o, Seq *s);                   /* appends count + items, frees s */
Err errf(const char *fmt, ...) __attribute__((format(printf, 1, 2))); /* thread-local reason */
void sfree(char *s);                            /* zeroes a C string, then frees it */
char *xstrdup(const char *s);

/* keys.c: codecs, mnemonics, derivation, PDAs, amounts, constants */
#define B58_MAX 90
void b58enc(const uint8_t *in, size_t n, char *out);
int b58dec(const char *s, uint8_t *out, size_t n);       /* 0 when s is exactly n bytes */
int b64dec(const char *s, uint8_t **out, size_t *n);     /* 0 ok; *out malloc'd */
char *b64enc(const uint8_t *in, size_t n);
extern const char *bip39[2048];
Err mnemonic_norm(const char *in, char **out);           /* validated, single-spaced, lowercase */
Err mnemonic_generate(unsigned words, Buf *out);
Err derive(const char *phrase, const char *passphrase, const char *path, uint8_t sk[64], char *addr);
Err ata_address(const char *owner, const char *mint, const char *program, uint8_t out[32]);
void fmt_sol(uint64_t lamports, char out[32]);
Err parse_sol(const char *s, uint64_t *out);
const char *classify_genesis(const char *genesis);
const char *known_token(const char *mint, int symbol);
#define SYSTEM_PROGRAM "11111111111111111111111111111111"
#define TOKEN_PROGRAM "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
#define TOKEN_2022 "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
#define ATA_PROGRAM "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
#define MAINNET_GENESIS "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d"
#define DEVNET_GENESIS "EtWTRABZaYq6iMfeYKouRu166VU2xqa1wcaWoxPkrZBG"
#define DEFAULT_PATH "m/44'/501'/0'/0'"
#define MAX_SOL 10.0

/* vault.c: the password-sealed vault JSON */
Err vault_create(Buf *o, const char *phrase, const char *pw, const char *passphrase, const char *path);
Err vault_import(Buf *o, const char *json, const char *phrase, const char *pw, const char *name);
Err vault_add_next(Buf *o, const char *json, const char *pw, const char *name);
Err vault_list(Buf *o, const char *json);
Err vault_set_active(Buf *o, const char *json, const char *id);
Err vault_rename(Buf *o, const char *json, const char *id, const char *name);
Err vault_change_password(Buf *o, const char *json, const char *old_pw, const char *new_pw);
Err vault_export(Buf *o, const char *json, const char *pw);
Err vault_info(Buf *o, const char *json);
Err vault_unlock(const char *json, const char *pw, const char *account, uint8_t sk[64], char *addr, double *max);

/* tx.c: Solana messages, previews and signing */
typedef struct { char *pubkey, *owner, *data_b64; } Alt;
typedef struct Session Session;
Session *session_new(const uint8_t sk[64], const char *addr, double max);
void session_release(Session *s);
void session_retain(Session *s);
void session_lock(Session *s);
int session_is_locked(Session *s);
const char *session_address(Session *s);
double session_max(Session *s);
Err build_sol_transfer(Session *s, const char *to, uint64_t lamports, const char *bh, Buf *o);
Err build_token_transfer(Session *s, const char *src, const char *mint, const char *owner, const char *prog,
                         unsigned decimals, uint64_t amount, const char *bh, int create_ata, Buf *o);
Err sign_message(Session *s, const char *msg_b64, const char *genesis, const char *cluster, Buf *o);
Err sign_transaction(Session *s, const char *tx_b64, Alt *alts, int nalts, const char *genesis,
                     const char *cluster, int from_dapp, Buf *o);
void preview_transaction(const char *tx_b64, const char *user, double max, Alt *alts, int nalts, int from_dapp, Buf *o);
void preview_sign_message(const char *msg_b64, Buf *o);
Err lookup_tables(const char *tx_b64, Buf *o);

#endif
