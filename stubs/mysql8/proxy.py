#!/usr/bin/env python3
"""MySQL 8 stand-in, part 2 of 2: a small MySQL wire-protocol proxy in front of MariaDB.

Not the product's code and not a MySQL server. The program talks to this proxy with the MySQL
driver as it would to MySQL 8; every packet goes through unchanged except the text of COM_QUERY
commands, where two MySQL 8 forms that MariaDB rejects are rewritten outside string literals:
  CAST(expr AS JSON)  ->  expr        (MariaDB's JSON columns take the JSON text itself)
  FOR SHARE           ->  LOCK IN SHARE MODE
The server greeting loses its SSL and compression flags, so clients talk plain packets, and its
version prefix "5.5.5-" (MariaDB's) becomes "5.7.19-": MySQL drivers then send fractional seconds,
as they do to MySQL 8, while still reading the tx_isolation variables that MariaDB has.

Usage: proxy.py LISTEN_PORT TARGET_PORT   (both on 127.0.0.1)
"""
import re
import socket
import sys
import threading

COM_QUERY = 0x03
CLIENT_COMPRESS = 0x20
CLIENT_SSL = 0x800
WORD = re.compile(r'[A-Za-z0-9_$]')


def skip_quoted(sql, i):
    """Returns the index after the literal or quoted name that starts at sql[i]."""
    quote = sql[i]
    i += 1
    while i < len(sql):
        c = sql[i]
        if c == '\\' and quote != '`':
            i += 2
            continue
        if c == quote:
            if i + 1 < len(sql) and sql[i + 1] == quote:
                i += 2
                continue
            return i + 1
        i += 1
    return i


def closing_paren(sql, i):
    """sql[i] is '('; returns the index of its matching ')' (or len(sql))."""
    depth = 0
    while i < len(sql):
        c = sql[i]
        if c in '\'"`':
            i = skip_quoted(sql, i)
            continue
        if c == '(':
            depth += 1
        elif c == ')':
            depth -= 1
            if depth == 0:
                return i
        i += 1
    return i


def keyword_at(sql, i, word):
    end = i + len(word)
    return (sql[i:end].upper() == word
            and (i == 0 or not WORD.match(sql[i - 1]))
            and (end >= len(sql) or not WORD.match(sql[end])))


AS_JSON = re.compile(r'\s+AS\s+JSON\s*$', re.IGNORECASE)
FOR_SHARE = re.compile(r'FOR\s+SHARE\b', re.IGNORECASE)


def rewrite(sql):
    out = []
    i = 0
    while i < len(sql):
        c = sql[i]
        if c in '\'"`':
            end = skip_quoted(sql, i)
            out.append(sql[i:end])
            i = end
            continue
        if keyword_at(sql, i, 'CAST'):
            j = i + 4
            while j < len(sql) and sql[j].isspace():
                j += 1
            if j < len(sql) and sql[j] == '(':
                close = closing_paren(sql, j)
                inner = sql[j + 1:close]
                match = AS_JSON.search(inner)
                if match and top_level(inner, match.start()):
                    out.append('(' + rewrite(inner[:match.start()]) + ')')
                    i = close + 1
                    continue
        if keyword_at(sql, i, 'FOR'):
            match = FOR_SHARE.match(sql, i)
            if match:
                out.append('LOCK IN SHARE MODE')
                i = match.end()
                continue
        out.append(c)
        i += 1
    return ''.join(out)


def top_level(text, position):
    """True when position in text lies outside parentheses and literals."""
    depth = 0
    i = 0
    while i < position:
        c = text[i]
        if c in '\'"`':
            i = skip_quoted(text, i)
            continue
        depth += c == '('
        depth -= c == ')'
        i += 1
    return depth == 0 and i == position


def read_exact(sock, n):
    data = b''
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def read_packet(sock):
    header = read_exact(sock, 4)
    length = int.from_bytes(header[:3], 'little')
    return header, read_exact(sock, length)


def client_to_server(client, server):
    while True:
        header, payload = read_packet(client)
        if header[3] == 0 and payload[:1] == bytes([COM_QUERY]) and len(payload) < 0xFFFFFF:
            sql = payload[1:].decode('latin-1')
            changed = rewrite(sql)
            if changed != sql:
                payload = bytes([COM_QUERY]) + changed.encode('latin-1')
                header = len(payload).to_bytes(3, 'little') + header[3:]
        server.sendall(header + payload)


def server_to_client(server, client):
    header, payload = read_packet(server)
    if payload[:1] == b'\x0a':
        if payload[1:7] == b'5.5.5-':
            payload = b'\x0a5.7.19-' + payload[7:]
        version_end = payload.index(b'\0', 1)
        flags_at = version_end + 1 + 4 + 8 + 1
        flags = int.from_bytes(payload[flags_at:flags_at + 2], 'little') & ~(CLIENT_SSL | CLIENT_COMPRESS)
        payload = payload[:flags_at] + flags.to_bytes(2, 'little') + payload[flags_at + 2:]
        header = len(payload).to_bytes(3, 'little') + header[3:]
    client.sendall(header + payload)
    while True:
        data = server.recv(65536)
        if not data:
            raise EOFError
        client.sendall(data)


def pump(function, source, target):
    try:
        function(source, target)
    except (EOFError, OSError):
        pass
    finally:
        for sock in (source, target):
            try:
                sock.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            sock.close()


def main():
    listen_port, target_port = int(sys.argv[1]), int(sys.argv[2])
    listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind(('127.0.0.1', listen_port))
    listener.listen(128)
    while True:
        client, _ = listener.accept()
        try:
            server = socket.create_connection(('127.0.0.1', target_port))
        except OSError:
            client.close()
            continue
        for sock in (client, server):
            sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=pump, args=(client_to_server, client, server), daemon=True).start()
        threading.Thread(target=pump, args=(server_to_client, server, client), daemon=True).start()


if __name__ == '__main__':
    main()
