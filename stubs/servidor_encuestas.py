"""Stand-in for the survey REST server that the app's data/Api.kt talks to;
we don't have the real server. Serves the data in datos.json from memory.

Uso: python3 stubs/servidor_encuestas.py [--puerto N]   (N=0: puerto libre)
Al escuchar imprime una sola línea: http://127.0.0.1:PUERTO
"""
import argparse
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RUTA_DATOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos.json")
with open(RUTA_DATOS, encoding="utf-8") as f:
    DATOS = json.load(f)

USUARIOS = {u["id"]: u for u in DATOS["usuarios"]}
CUESTIONARIOS = DATOS["cuestionarios"]

# Estado en memoria, protegido por un candado (el servidor usa hilos).
candado = threading.Lock()
tokens = {}      # token -> id de usuario
fallos = {}      # correo en minúsculas -> [instantes de intentos fallidos]
encuestas = {}   # uuid -> {"usuario_id": ..., "payload": ...}

MAX_FALLOS = 5
VENTANA_SEGUNDOS = 60
CREDENCIALES_MAL = "Las credenciales no son correctas."


class ErrorHttp(Exception):
    """Corta el manejo de la petición con un estado y un cuerpo JSON."""

    def __init__(self, estado, cuerpo):
        super().__init__(estado)
        self.estado = estado
        self.cuerpo = cuerpo


def cuestionario_activo(pais):
    for c in CUESTIONARIOS:
        if c.get("activo") and c.get("pais") == pais:
            return c["cuestionario"]
    return None


def cuestionario_por_id(cid):
    for c in CUESTIONARIOS:
        if c["cuestionario"]["id"] == cid:
            return c["cuestionario"]
    return None


class Manejador(BaseHTTPRequestHandler):
    def log_message(self, formato, *args):
        pass  # silencio: stdout solo lleva la línea con la URL

    # --- utilidades ---
    def responder(self, estado, cuerpo):
        datos = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(estado)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def leer_cuerpo(self):
        largo = int(self.headers.get("Content-Length") or 0)
        crudo = self.rfile.read(largo) if largo > 0 else b""
        try:
            cuerpo = json.loads(crudo.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ErrorHttp(400, {"message": "El cuerpo no es JSON válido."})
        if not isinstance(cuerpo, dict):
            raise ErrorHttp(400, {"message": "El cuerpo debe ser un objeto JSON."})
        return cuerpo

    def usuario_autenticado(self):
        cabecera = self.headers.get("Authorization") or ""
        token = cabecera[7:].strip() if cabecera.startswith("Bearer ") else ""
        with candado:
            uid = tokens.get(token)
        if uid is None:
            raise ErrorHttp(401, {"message": "No autenticado."})
        return token, USUARIOS[uid]

    # --- despacho ---
    def despachar(self, metodo):
        url = urlparse(self.path)
        rutas = {
            ("POST", "/api/login"): self.login,
            ("GET", "/api/me"): self.me,
            ("GET", "/api/cuestionario/activo"): self.activo,
            ("POST", "/api/encuestas"): self.subir_encuestas,
            ("POST", "/api/logout"): self.logout,
        }
        accion = rutas.get((metodo, url.path.rstrip("/") or "/"))
        try:
            if accion is None:
                raise ErrorHttp(404, {"message": "No encontrado: " + url.path})
            self.responder(200, accion(parse_qs(url.query)))
        except ErrorHttp as e:
            self.responder(e.estado, e.cuerpo)

    def do_GET(self):
        self.despachar("GET")

    def do_POST(self):
        self.despachar("POST")

    # --- endpoints ---
    def login(self, _consulta):
        cuerpo = self.leer_cuerpo()
        correo, clave = cuerpo.get("email"), cuerpo.get("password")
        errores = {}
        if not isinstance(correo, str) or not correo.strip():
            errores["email"] = ["El campo email es obligatorio."]
        if not isinstance(clave, str) or not clave:
            errores["password"] = ["El campo password es obligatorio."]
        if errores:
            raise ErrorHttp(422, {"message": "Faltan datos.", "errors": errores})
        clave_fallos = correo.strip().lower()
        ahora = time.time()
        with candado:
            recientes = [t for t in fallos.get(clave_fallos, []) if ahora - t < VENTANA_SEGUNDOS]
            fallos[clave_fallos] = recientes
            if len(recientes) >= MAX_FALLOS:
                raise ErrorHttp(429, {"codigo": "demasiados_intentos", "message": "Demasiados intentos."})
            usuario = next((u for u in USUARIOS.values()
                            if u["correo"].lower() == clave_fallos and u["password"] == clave), None)
            if usuario is None:
                recientes.append(ahora)
                raise ErrorHttp(422, {"message": CREDENCIALES_MAL, "errors": {"email": [CREDENCIALES_MAL]}})
            token = secrets.token_hex(32)
            tokens[token] = usuario["id"]
        return {"token": token}

    def me(self, _consulta):
        _, u = self.usuario_autenticado()
        return {k: u.get(k) for k in ("id", "nombre", "correo", "rol", "pais", "idioma")}

    def activo(self, consulta):
        _, u = self.usuario_autenticado()
        pais = (consulta.get("pais") or [""])[0].strip().upper() or u.get("pais")
        cuestionario = cuestionario_activo(pais) if pais else None
        if cuestionario is None:
            raise ErrorHttp(404, {"codigo": "sin_pagina",
                                  "message": "No hay una encuesta activa para %s." % (pais or "(sin país)")})
        return {"pais": pais, "cuestionario": cuestionario}

    def subir_encuestas(self, _consulta):
        _, u = self.usuario_autenticado()
        cuerpo = self.leer_cuerpo()
        lista = cuerpo.get("encuestas")
        if not isinstance(lista, list):
            raise ErrorHttp(422, {"message": "El campo encuestas debe ser una lista."})
        return {"resultados": [self.revisar_encuesta(p, u["id"]) for p in lista]}

    def revisar_encuesta(self, payload, usuario_id):
        """Valida un payload; si vale lo guarda. Devuelve su resultado."""
        if not isinstance(payload, dict):
            return {"uuid": "", "ok": False, "mensaje": "Falta el uuid"}
        uuid = payload.get("uuid")
        if not isinstance(uuid, str) or not uuid.strip():
            return {"uuid": uuid if uuid is not None else "", "ok": False, "mensaje": "Falta el uuid"}
        with candado:
            if uuid in encuestas:
                return {"uuid": uuid, "ok": True}  # ya aceptada: no se duplica
        cid = payload.get("cuestionario_id")
        cuestionario = cuestionario_por_id(cid)
        if cuestionario is None:
            return {"uuid": uuid, "ok": False, "mensaje": "Cuestionario desconocido: %s" % cid}
        respuestas = payload.get("respuestas")
        if not isinstance(respuestas, list):
            return {"uuid": uuid, "ok": False, "mensaje": "Faltan las respuestas"}
        codigos = {p["codigo"] for p in cuestionario["preguntas"]}
        for r in respuestas:
            codigo = r.get("codigo") if isinstance(r, dict) else None
            if not isinstance(codigo, str) or codigo not in codigos:
                return {"uuid": uuid, "ok": False, "mensaje": "Pregunta desconocida: %s" % codigo}
        with candado:
            encuestas.setdefault(uuid, {"usuario_id": usuario_id, "payload": payload})
        return {"uuid": uuid, "ok": True}

    def logout(self, _consulta):
        token, _ = self.usuario_autenticado()
        with candado:
            tokens.pop(token, None)
        return {"message": "ok"}


def main():
    parser = argparse.ArgumentParser(description="Servidor de encuestas de prueba.")
    parser.add_argument("--puerto", type=int, default=8080, help="puerto (0 = uno libre)")
    args = parser.parse_args()
    servidor = ThreadingHTTPServer(("127.0.0.1", args.puerto), Manejador)
    servidor.daemon_threads = True
    print("http://127.0.0.1:%d" % servidor.server_address[1], flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    sys.exit(main())
