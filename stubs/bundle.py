"""Stand-in for the model bundles that models.example serves (the real weights can't be had here).

Writes tiny ONNX graphs with the inputs and outputs that OnDeviceTts, OnDeviceVoiceBuilder and
OnDeviceTrainer use, each computing its outputs from its inputs, plus the JSON files of a bundle and
the LoRA checkpoint that stubs/OrtTrainingSession.kt reads. g2p() is the small grapheme-to-phoneme
rule that the phoneme stand-in uses too.
"""
import hashlib
import json
import os
import re
import struct

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

VOCAB = 1025          # semantic tokens 0..1023 and EOS
EOS = 1024
SAMPLING_RATE = 32000
HOP = 640             # audio samples per semantic code
INTER_CHANNELS = 4
TOKENS_PER_PHONE = 3
# The 96 LoRA adapters (rank 1), named so that LoraAdapters.readAdapters gives back their shapes.
ADAPTERS = {f"lora.h{i}.{part}.weight": shape for i in range(24) for part, shape in
            (("qkv_a", [512, 1]), ("qkv_b", [1, 1536]), ("mlp_a", [512, 1]), ("mlp_b", [1, 512]))}

# Every line that Speakers can record: SCRIPT, and the lines migrateOldRecordings writes.
SCRIPT = [
    "우리 아가, 오늘 하루도 재미있고 씩씩하게 잘 보냈니?",
    "창밖으로 별들이 반짝이고, 달님이 은은하게 미소를 짓는 밤이야.",
    "자, 이제 신비롭고 따뜻한 동화 나라로 함께 여행을 떠나보자.",
    "오늘 숲속에서는 어떤 신기하고 재미있는 일들이 일어났을까?",
    "와아! 알록달록 무지개 언덕에 달콤한 열매들이 가득 열렸네!",
    "쉿, 아기 곰이 새근새근 잠들었으니 발소리를 죽이고 조용히 걸어가자.",
    "아무 걱정하지 마렴, 언제나 네 곁에서 든든하게 지켜줄게.",
    "하늘 높이 날아오른 빨간 풍선이 구름 사이로 둥실둥실 떠갔어요.",
    "그러자 호랑이가 커다란 목소리로 외쳤어요. 거기 누구냐!",
    "사랑하는 우리 아가, 오늘 밤도 예쁜 꿈 꾸렴. 편안하게 잘 자렴.",
] + [line for name in ("엄마", "아빠") for line in (
    f"{name}가 들려주는 신비롭고 따뜻한 동화 나라로 함께 여행을 떠나보자.",
    f"아무 걱정하지 마렴, 언제나 {name}가 네 곁에서 든든하게 지켜줄게.",
)]

BENCH = [
    "옛날 옛적 깊은 산속에 마음씨 착한 나무꾼이 살았어요.",
    "토끼는 깡충깡충 뛰어 언덕 너머로 사라졌어요.",
    "밤하늘의 별들이 우리 아가를 지켜 줄 거야.",
]


def g2p(text):
    """Hangul syllables taken apart into jamo ids (initial 1-19, medial 20-40, final 42-68),
    Latin letters 70-95, digits 96-105, a pause (0) for each run of anything else."""
    ids = []
    for ch in text:
        c = ord(ch)
        if 0xAC00 <= c <= 0xD7A3:
            s = c - 0xAC00
            ids += [1 + s // 588, 20 + s % 588 // 28] + ([41 + s % 28] if s % 28 else [])
        elif ch.isascii() and ch.isalpha():
            ids.append(70 + ord(ch.lower()) - ord("a"))
        elif ch.isdigit():
            ids.append(96 + int(ch))
        elif ids and ids[-1] != 0:
            ids.append(0)
    while ids and ids[-1] == 0:
        ids.pop()
    return ids


def sentences(paragraph):
    return [s for s in re.split(r"(?<=[.!?])\s+", paragraph.strip()) if g2p(s)]


# ── graphs ──────────────────────────────────────────────────────────────
def const(name, value, dtype=np.float32):
    return helper.make_node("Constant", [], [name], value=numpy_helper.from_array(np.array(value, dtype=dtype), name))


def node(op, ins, out, **attrs):
    return helper.make_node(op, ins, [out], **attrs)


def model(nodes, inputs, outputs, initializers=()):
    """Initializers are listed as inputs too: the runtime then folds none of them into constants, and
    addInitializer can replace them."""
    inputs = list(inputs) + [(t.name, TensorProto.FLOAT, list(t.dims)) for t in initializers]
    graph = helper.make_graph(nodes, "stub", [helper.make_tensor_value_info(n, t, s) for n, t, s in inputs],
                              [helper.make_tensor_value_info(n, t, s) for n, t, s in outputs], list(initializers))
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)], ir_version=8)


def adapter_initializers():
    """The adapters' starting values (zeros), which a trained voice's lora.bin replaces."""
    return [numpy_helper.from_array(np.zeros(shape, np.float32), name) for name, shape in ADAPTERS.items()]


def logits_nodes(token, pos, limit, seed):
    """Logits over VOCAB from the previous token, the position, the text's seed and the sum of the
    adapters' means; the EOS logit rises past the limit, so the sequence ends about TOKENS_PER_PHONE
    tokens a phone."""
    means = [node("ReduceMean", [name], name + ".mean", keepdims=0) for name in ADAPTERS]
    return means + [node("Sum", [m.output[0] for m in means], "lora"),
        const("range", np.arange(VOCAB)), const("eos_mask", np.eye(VOCAB)[EOS]), const("k037", 0.37),
        const("k05", 0.5), const("k001", 0.01), const("k3", 3.0), const("k10", 10.0), const("one", 1.0),
        node("Add", [token, "one"], "t1"), node("Mul", ["range", "t1"], "rt"), node("Mul", ["rt", "k037"], "a1"),
        node("Mul", [pos, "k05"], "a2"), node("Mul", [seed, "k001"], "a3"), node("Add", ["a1", "a2"], "a12"),
        node("Add", ["a12", "a3"], "a123"), node("Add", ["a123", "lora"], "arg"), node("Sin", ["arg"], "sin"),
        node("Mul", ["sin", "k3"], "base"),
        node("Sub", ["one", "eos_mask"], "keep"), node("Mul", ["base", "keep"], "kept"),
        node("Sub", [pos, limit], "over"), node("Mul", ["over", "k10"], "eos_logit"),
        node("Mul", ["eos_mask", "eos_logit"], "eos_part"), node("Add", ["kept", "eos_part"], "l1"),
        const("lshape", [1, VOCAB], np.int64), node("Reshape", ["l1", "lshape"], "logits"),
    ]


def encoder():
    return model([
        node("Cast", ["x"], "xf", to=TensorProto.FLOAT), node("ReduceMean", ["bert"], "bm", axes=[1], keepdims=0),
        node("Add", ["xf", "bm"], "x_emb"),
    ], [("x", TensorProto.INT64, [1, "X"]), ("bert", TensorProto.FLOAT, [1, 1024, "X"])],
        [("x_emb", TensorProto.FLOAT, [1, "X"])])


def first_stage():
    return model([
        node("Shape", ["x"], "xs"), node("Shape", ["prompts"], "ps"), const("i1", [1], np.int64),
        node("Gather", ["xs", "i1"], "xn_i"), node("Gather", ["ps", "i1"], "pn_i"),
        node("Cast", ["xn_i"], "xn", to=TensorProto.FLOAT), node("Cast", ["pn_i"], "pn", to=TensorProto.FLOAT),
        const("tpp", float(TOKENS_PER_PHONE)), node("Mul", ["xn", "tpp"], "span"), node("Add", ["pn", "span"], "limit"),
        node("ReduceSum", ["x"], "seed", keepdims=0), const("zero", 0.0), const("cshape", [1, 1, 512], np.int64),
        node("Reshape", ["limit", "i1"], "limit1"), node("Expand", ["limit1", "cshape"], "k_cache"),
        node("Reshape", ["seed", "i1"], "seed1"), node("Expand", ["seed1", "cshape"], "v_cache"),
    ] + logits_nodes("zero", "pn", "limit", "seed"),
        [("x", TensorProto.FLOAT, [1, "X"]), ("prompts", TensorProto.INT64, [1, "P"])],
        [("logits", TensorProto.FLOAT, [1, VOCAB]), ("k_cache", TensorProto.FLOAT, [1, 1, 512]),
         ("v_cache", TensorProto.FLOAT, [1, 1, 512])], adapter_initializers())


def step():
    return model([
        const("s0", [0], np.int64), const("s1", [1], np.int64), const("axes", [0, 1, 2], np.int64),
        const("first", [1, 1, 1], np.int64),
        node("Slice", ["k_cache", "s0", "s1", "s0"], "k_new"), node("Slice", ["v_cache", "s0", "s1", "s0"], "v_new"),
        const("s0s", [0, 0, 0], np.int64), const("one_shape", [1], np.int64),
        node("Slice", ["k_cache", "s0s", "first", "axes"], "limit3"), node("Slice", ["v_cache", "s0s", "first", "axes"], "seed3"),
        node("Reshape", ["limit3", "one_shape"], "limit"), node("Reshape", ["seed3", "one_shape"], "seed"),
        node("Cast", ["token"], "tf", to=TensorProto.FLOAT), node("Reshape", ["tf", "one_shape"], "tok"),
    ] + logits_nodes("tok", "pos", "limit", "seed"),
        [("token", TensorProto.INT64, [1, 1]), ("pos", TensorProto.FLOAT, [1]),
         ("k_cache", TensorProto.FLOAT, ["R", "A", 512]), ("v_cache", TensorProto.FLOAT, ["R", "A", 512])],
        [("logits", TensorProto.FLOAT, [1, VOCAB]), ("k_new", TensorProto.FLOAT, [1, "A", 512]),
         ("v_new", TensorProto.FLOAT, [1, "A", 512])], adapter_initializers())


def vits():
    """A tone per code (its pitch from the code and the text), loudness from ge, and the noise."""
    return model([
        const("flat", [-1], np.int64), const("i2", [2], np.int64), const("hop", float(HOP)), const("half", float(HOP // 2)),
        node("Reshape", ["codes", "flat"], "cflat"), node("Shape", ["codes"], "cs"), node("Gather", ["cs", "i2"], "n"),
        node("Cast", ["n"], "nf", to=TensorProto.FLOAT), node("Mul", ["nf", "hop"], "len"), const("zero", 0.0),
        const("one", 1.0), const("flat0", [], np.int64), node("Reshape", ["len", "flat0"], "len1"),
        node("Range", ["zero", "len1", "one"], "t"),
        node("Div", ["t", "hop"], "ci_f"), node("Floor", ["ci_f"], "ci_fl"), node("Cast", ["ci_fl"], "ci", to=TensorProto.INT64),
        node("Gather", ["cflat", "ci"], "code"), const("k64", 64, np.int64), node("Mod", ["code", "k64"], "cm"),
        node("Cast", ["cm"], "cmf", to=TensorProto.FLOAT), node("Cast", ["text"], "txf", to=TensorProto.FLOAT),
        node("ReduceMean", ["txf"], "tmean", keepdims=0), const("k8", 8.0), const("k110", 110.0),
        node("Mul", ["cmf", "k8"], "f1"), node("Add", ["f1", "k110"], "f2"), node("Add", ["f2", "tmean"], "freq"),
        const("w", 2 * np.pi / SAMPLING_RATE), node("Mul", ["t", "w"], "tw"), node("Mul", ["tw", "freq"], "ph"),
        node("Sin", ["ph"], "tone"), node("ReduceMean", ["ge"], "gm", keepdims=0), node("Tanh", ["gm"], "gt"),
        const("k01", 0.1), const("k03", 0.3), node("Mul", ["gt", "k01"], "g1"), node("Add", ["g1", "one"], "g2"),
        node("Mul", ["g2", "k03"], "amp"), node("Mul", ["tone", "amp"], "voiced"),
        node("ReduceMean", ["noise"], "nm", axes=[1], keepdims=0), node("Reshape", ["nm", "flat"], "nflat"),
        node("Div", ["t", "half"], "ni_f"), node("Floor", ["ni_f"], "ni_fl"), node("Cast", ["ni_fl"], "ni", to=TensorProto.INT64),
        node("Gather", ["nflat", "ni"], "nup"), const("k002", 0.02), node("Mul", ["nup", "k002"], "hiss"),
        node("Add", ["voiced", "hiss"], "audio"),
    ], [("codes", TensorProto.INT64, [1, 1, "N"]), ("text", TensorProto.INT64, [1, "T"]),
        ("ge", TensorProto.FLOAT, [1, 4, 1]), ("noise", TensorProto.FLOAT, [1, INTER_CHANNELS, "N2"])],
        [("audio", TensorProto.FLOAT, ["L"])])


def ssl_codes():
    """One code per 20 ms frame (320 samples at 16 kHz), from the frame's loudness and place."""
    return model([
        const("i1", [1], np.int64), const("k320", [320], np.int64), node("Shape", ["wav16k"], "ws"),
        node("Gather", ["ws", "i1"], "len"), node("Div", ["len", "k320"], "frames"), node("Mul", ["frames", "k320"], "used"),
        const("s0", [0], np.int64), node("Slice", ["wav16k", "s0", "used", "i1"], "cut"),
        const("fshape_tail", [320], np.int64), const("m1", [-1], np.int64), node("Concat", ["m1", "fshape_tail"], "fshape", axis=0),
        node("Reshape", ["cut", "fshape"], "fr"), node("Abs", ["fr"], "ab"), node("ReduceMean", ["ab"], "energy", axes=[1], keepdims=0),
        const("k4096", 4096.0), node("Mul", ["energy", "k4096"], "e1"), node("Floor", ["e1"], "e2"),
        node("Cast", ["e2"], "ei", to=TensorProto.INT64), node("Shape", ["energy"], "es"), const("z", 0, np.int64),
        const("one", 1, np.int64), const("scalar", [], np.int64), node("Reshape", ["es", "scalar"], "esc"),
        node("Range", ["z", "esc", "one"], "idx"), const("k7", 7, np.int64), node("Mul", ["idx", "k7"], "place"),
        node("Add", ["ei", "place"], "raw"), const("k1024", 1024, np.int64), node("Mod", ["raw", "k1024"], "codes"),
    ], [("wav16k", TensorProto.FLOAT, [1, "L"])], [("codes", TensorProto.INT64, ["F"])])


def ge_enc():
    def stats(src, p):
        return [node("Abs", [src], p + "a"), node("ReduceMean", [p + "a"], p + "m", keepdims=0),
                node("Mul", [src, src], p + "q"), node("ReduceMean", [p + "q"], p + "p", keepdims=0)]
    return model(stats("wav16k", "s") + stats("wav32k", "d") + [
        node("Shape", ["wav16k"], "ws"), const("i1", [1], np.int64), node("Gather", ["ws", "i1"], "l"),
        node("Cast", ["l"], "lf", to=TensorProto.FLOAT), const("k16k", 16000.0), node("Div", ["lf", "k16k"], "secs"),
        const("one_shape", [1], np.int64), node("Reshape", ["sm", "one_shape"], "v0"), node("Reshape", ["sp", "one_shape"], "v1"),
        node("Reshape", ["dm", "one_shape"], "v2"), node("Reshape", ["secs", "one_shape"], "v3"),
        node("Concat", ["v0", "v1", "v2", "v3"], "g", axis=0), const("gshape", [1, 4, 1], np.int64),
        node("Reshape", ["g", "gshape"], "ge"),
    ], [("wav32k", TensorProto.FLOAT, [1, "L32"]), ("wav16k", TensorProto.FLOAT, [1, "L16"])],
        [("ge", TensorProto.FLOAT, [1, 4, 1])])


def lora_training():
    """Pulls every adapter toward a goal, 1 plus a small part taken from the step's targets and phones:
    the loss is the mean of the adapters' mean squared distances to it, "<name>.grad" each element's
    gradient 2 (adapter - goal) and "<name>.out" the adapter as fed. y and attn_mask are taken as the
    app gives them."""
    f = TensorProto.FLOAT
    nodes = [
        node("Cast", ["targets"], "tf", to=f), node("ReduceMean", ["tf"], "tm", keepdims=0),
        node("Cast", ["x"], "xf", to=f), node("ReduceMean", ["xf"], "xm", keepdims=0), const("k", 1 / 1024),
        node("Add", ["tm", "xm"], "sum"), node("Mul", ["sum", "k"], "part"), const("one", 1.0),
        node("Add", ["part", "one"], "goal"),
    ]
    for n in ADAPTERS:
        nodes += [node("Sub", [n, "goal"], n + ".d"), node("Mul", [n + ".d", n + ".d"], n + ".sq"),
                  node("ReduceMean", [n + ".sq"], n + ".loss", keepdims=0), node("Add", [n + ".d", n + ".d"], n + ".grad"),
                  node("Identity", [n], n + ".out")]
    nodes += [node("Sum", [n + ".loss" for n in ADAPTERS], "total"), const("count", float(len(ADAPTERS))),
              node("Div", ["total", "count"], "loss")]
    return model(nodes, [("x", TensorProto.INT64, [1, "P"]), ("y", TensorProto.INT64, [1, "S"]), ("attn_mask", f, ["N", "N"]),
                         ("targets", TensorProto.INT64, [1, "S"])] + [(n, f, s) for n, s in ADAPTERS.items()],
                 [("loss", f, [])] + [(n + ".out", f, s) for n, s in ADAPTERS.items()]
                 + [(n + ".grad", f, s) for n, s in ADAPTERS.items()])


def lora_optimizer():
    """Plain SGD, param - lr * grad: the rule that the training stand-in applies."""
    f = TensorProto.FLOAT
    return model([node("Mul", ["lr", "grad"], "step"), node("Sub", ["param", "step"], "param_out")],
                 [("param", f, ["K"]), ("grad", f, ["K"]), ("lr", f, [])], [("param_out", f, ["K"])])


def write(folder):
    """Writes the bundle's files into folder; manifest.json is made per bundle by manifest()."""
    os.makedirs(folder, exist_ok=True)
    graphs = {"t2s_encoder.onnx": encoder, "t2s_fs2.onnx": first_stage, "t2s_step.onnx": step,
              "vits.onnx": vits, "ssl_codes.onnx": ssl_codes, "ge_enc.onnx": ge_enc,
              "lora_training_model.onnx": lora_training, "lora_optimizer_model.onnx": lora_optimizer}
    for name, make in graphs.items():
        save(make(), os.path.join(folder, name))
    dump = lambda name, obj: open(os.path.join(folder, name), "w", encoding="utf-8").write(json.dumps(obj, ensure_ascii=False))
    dump("ref_texts.json", {line: g2p(line) for line in SCRIPT})
    dump("bench.json", [{"text": t, "phones": g2p(t)} for t in BENCH])
    # The published voice: the first script line read at a steady level.
    dump("voice.json", {"ref_phones": g2p(SCRIPT[0]), "prompt_semantic": [(40 + 7 * i) % 1024 for i in range(150)],
                        "ge_shape": [1, 4, 1], "voice_id": "published"})
    with open(os.path.join(folder, "ge.bin"), "wb") as f:
        f.write(struct.pack("<4f", 0.1, 0.02, 0.1, 3.0))
    # The training stand-in's checkpoint: a JSON line of names and shapes, then their starting values
    # (those of adapter_initializers) as little-endian floats, in that order.
    with open(os.path.join(folder, "lora_checkpoint"), "wb") as f:
        f.write(json.dumps([{"name": n, "shape": s} for n, s in ADAPTERS.items()]).encode() + b"\n")
        f.write(b"".join(numpy_helper.to_array(t).astype("<f4").tobytes() for t in adapter_initializers()))


def manifest(folder, bundle_id):
    files = {}
    for name in sorted(os.listdir(folder)):
        data = open(os.path.join(folder, name), "rb").read()
        digest = hashlib.sha256(data).hexdigest()
        files[name] = {"size": len(data), "sha256": digest}
    return {"format": 2, "bundle_id": bundle_id, "sampling_rate": SAMPLING_RATE, "eos": EOS, "max_tokens": 1500,
            "inter_channels": INTER_CHANNELS, "files": files}
