-- 限流计数减少：KEYS[1] 哈希，ARGV[1] 模板编号，ARGV[2] 步长
-- 返回减少后的计数，最小为 0
local count = tonumber(redis.call('HGET', KEYS[1], ARGV[1]) or '0') - tonumber(ARGV[2])
if count < 0 then
    count = 0
end
redis.call('HSET', KEYS[1], ARGV[1], count)
return count
