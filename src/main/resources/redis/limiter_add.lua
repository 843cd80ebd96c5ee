-- 限流计数增加：KEYS[1] 哈希，ARGV[1] 模板编号，ARGV[2] 最大值，ARGV[3] 步长
-- 超过最大值时返回 -1，否则返回增加后的计数
local count = tonumber(redis.call('HGET', KEYS[1], ARGV[1]) or '0')
local step = tonumber(ARGV[3])
if count + step > tonumber(ARGV[2]) then
    return -1
end
return redis.call('HINCRBY', KEYS[1], ARGV[1], step)
